/*
 * Describes a remote file by path and version, fetches it through the game's download manager, and
 * loads or releases it according to its file extension.
 */
package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.utils.Array;
import com.belvivio.BaseGame;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class Asset {
	public static class VersionResponse {
		public Array<Asset> assets;
	}

	public String path;
	public String version;
	
	public Deferred download() {
		return BaseGame.getInstance().getDownloadManager().requestFile(path, version);
	}

	/**
	 * The callback waits on the download manager's pending batch rather than on one specific
	 * download. Once that batch resolves, model and image paths are loaded through the asset
	 * loader, and any other path is returned as a resolved file.
	 */
	public Deferred load() {
		Deferred results = BaseGame.getInstance().getDownloadManager().getPendingBatch();
		
		results.addCallback(new Callback() {

			@Override
			public Object call(Object input, Object... args) {
				Object result = null;
				
				if (path.endsWith(".g3db") || path.endsWith("g3dj")) {
					result = BaseGame.getInstance().loadAsset(path, Model.class);
				}
				else if (path.endsWith("png") || path.endsWith("jpg")) {
					result = BaseGame.getInstance().loadAsset(path, Texture.class);
				}
				else {
					result = BaseGame.getInstance().resolveFile(path);
				}
		
				return result;
			}
			
		});
	
		return results;
	}

	/**
	 * Releases only paths with the model and image extensions that load() passes to the asset
	 * loader; other files are left untouched.
	 */
	public void unload() {
		if (path.endsWith(".g3db") || path.endsWith("g3dj") || path.endsWith("png") || path.endsWith("jpg")) {
			BaseGame.getInstance().releaseAsset(path);
		}
	}
}
