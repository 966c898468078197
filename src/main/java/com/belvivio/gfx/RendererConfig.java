package com.belvivio.gfx;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

/**
 * The blend mode and texture of a particle renderer, stored with it in the effect file as
 * "blendMode" and "texturePath".
 */
public class RendererConfig {

	public BlendMode blendMode;
	public String texturePath;

	public RendererConfig(BlendMode blendMode, String texturePath) {
		this.blendMode = blendMode;
		this.texturePath = texturePath;
	}

	public void read(Json json, JsonValue jsonData) {
		// Missing keys keep the current values. blendMode must be non-null first, since its name
		// is computed as the default even when the key is present. An unknown name makes valueOf
		// throw.
		blendMode = BlendMode.valueOf(jsonData.getString("blendMode", blendMode.name()));
		texturePath = jsonData.getString("texturePath", texturePath);
	}

	public void write(Json json) {
		json.writeValue("blendMode", blendMode.name());
		json.writeValue("texturePath", texturePath);
	}

	/**
	 * After the effect has loaded: a texture that was not loaded under its own path was loaded
	 * from beside the effect file, so the path becomes that one.
	 */
	public void load(AssetManager manager, FileHandle effectFile) {
		// A null path is left as it is.
		if (texturePath != null && !manager.isLoaded(texturePath)) {
			// Only the file name is kept: "textures/spark.png" beside "effects/fire.p" becomes
			// "effects/spark.png".
			texturePath = effectFile.parent().child(new FileHandle(texturePath).name()).path();
		}
	}
}
