/*
 * Asset loader for 3D particle effects that repairs asset paths and hooks the project's renderer
 * configs into loading. getDependencies parses the effect JSON and queues the parsed data for the
 * parent's loadSync. It also redirects any asset that is missing, or is a default texture, to a
 * file of the same name beside the effect. loadSync then lets each Better renderer load its config
 * against the same effect file.
 */
package com.belvivio.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.particles.ParticleController;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffectLoader;
import com.badlogic.gdx.graphics.g3d.particles.ResourceData;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;

public class BetterParticleEffectLoader extends ParticleEffectLoader {

    public BetterParticleEffectLoader(FileHandleResolver resolver) {
		super(resolver);
	}

    @Override
    public Array<AssetDescriptor> getDependencies (String fileName, FileHandle file,
        ParticleEffectLoadParameter parameter) {
		ResourceData data = new Json().fromJson(ResourceData.class, file);
		Array assets;
		// items is the parent's list that loadSync searches by file name; the lock guards it
		// because the asset manager calls getDependencies from its loading thread.
		synchronized (items) {
			ObjectMap.Entry entry = new ObjectMap.Entry();
			entry.key = fileName;
			entry.value = data;
			items.add(entry);
			assets = data.getAssets();
		}
		Array<AssetDescriptor> dependencies = new Array();
		for (ResourceData.AssetData asset : (Array<ResourceData.AssetData>)assets) {
			FileHandle assetHandle = resolve(asset.filename);
			if (!assetHandle.exists() || BaseGame.isDefaultTexture(assetHandle))
			    asset.filename = file.parent().child(Gdx.files.internal(asset.filename).name()).path();
			// Nested effects inherit this loader's parameter, while other assets load with
			// defaults.
			if (asset.type == ParticleEffect.class)
				dependencies.add(new AssetDescriptor(asset.filename, asset.type, parameter));
			else
				dependencies.add(new AssetDescriptor(asset.filename, asset.type));
		}
		return dependencies;
	}

    @Override
    public ParticleEffect loadSync(AssetManager manager, String fileName, FileHandle file,
	    ParticleEffectLoadParameter parameter) {
	ParticleEffect effect = super.loadSync(manager, fileName, file, parameter);

	// Load the texture config for the particle renderers.
	for (ParticleController controller : effect.getControllers()) {
	    if (controller.renderer instanceof BetterBillboardRenderer)
		((BetterBillboardRenderer)controller.renderer).config.load(manager, file);
	    else if (controller.renderer instanceof BetterPointSpriteRenderer)
		((BetterPointSpriteRenderer)controller.renderer).config.load(manager, file);
	}

	return effect;
    }

}
