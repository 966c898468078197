/*
 * Point-sprite renderer that carries a RendererConfig of blend mode and texture path and handles
 * it after the parent's JSON state. It also registers the texture in the effect's save data.
 * isCompatible accepts only a BetterPointSpriteBatch with the same blend mode and an equal texture
 * path, which ties each batch to one pairing.
 */
package com.belvivio.gfx;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.particles.ParticleControllerComponent;
import com.badlogic.gdx.graphics.g3d.particles.ResourceData;
import com.badlogic.gdx.graphics.g3d.particles.batches.ParticleBatch;
import com.badlogic.gdx.graphics.g3d.particles.batches.PointSpriteParticleBatch;
import com.badlogic.gdx.graphics.g3d.particles.renderers.PointSpriteRenderer;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

public class BetterPointSpriteRenderer extends PointSpriteRenderer {

	public RendererConfig config;

	/**
	 * This no-argument form is the one Json uses before calling read, so config starts with a null
	 * path.
	 */
	public BetterPointSpriteRenderer() {
		super();
		config = new RendererConfig(BlendMode.ALPHA_PREMULTIPLIED, null);
	}

	public BetterPointSpriteRenderer(BlendMode blendMode, String texturePath) {
		super();
		config = new RendererConfig(blendMode, texturePath);
	}

	public BetterPointSpriteRenderer(BlendMode blendMode, String texturePath, PointSpriteParticleBatch batch) {
		this(blendMode, texturePath);
		setBatch(batch);
	}

	@Override
	public ParticleControllerComponent copy() {
		// Copies keep the original batch instead of receiving a fresh one.
		return new BetterPointSpriteRenderer(config.blendMode, config.texturePath, batch);
	}

	@Override
	public boolean isCompatible(ParticleBatch<?> batch) {
		if (batch instanceof BetterPointSpriteBatch) {
			BetterPointSpriteBatch pointSpriteBatch = (BetterPointSpriteBatch)batch;
			return (config.blendMode == pointSpriteBatch.getBlendMode()) && (config.texturePath.equals(pointSpriteBatch.getTexturePath()));
		} else {
			return false;
		}
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		super.read(json, jsonData);
        config.read(json, jsonData);
	}

	@Override
	public void save(AssetManager manager, ResourceData resources) {
		super.save(manager, resources);
        // The textures save data is shared by all renderers of the effect, and whichever saves
        // first creates it.
        ResourceData.SaveData saveData = resources.getSaveData("textures");
        if (saveData == null)
            saveData = resources.createSaveData("textures");
        saveData.saveAsset(config.texturePath, Texture.class);
	}

	@Override
	public void write(Json json) {
		super.write(json);
		config.write(json);
	}

}
