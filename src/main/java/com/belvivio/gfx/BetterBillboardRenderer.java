/*
 * Billboard renderer that carries a RendererConfig of blend mode and texture path. It writes and
 * reads that config after the parent's JSON state and records the texture as a saved asset. A
 * batch is accepted only if it is a BetterBillboardBatch with the same blend mode and an equal
 * texture path, so each such batch serves a single blend and texture pairing.
 */
package com.belvivio.gfx;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.particles.ParticleControllerComponent;
import com.badlogic.gdx.graphics.g3d.particles.ResourceData;
import com.badlogic.gdx.graphics.g3d.particles.batches.BillboardParticleBatch;
import com.badlogic.gdx.graphics.g3d.particles.batches.ParticleBatch;
import com.badlogic.gdx.graphics.g3d.particles.renderers.BillboardRenderer;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

public class BetterBillboardRenderer extends BillboardRenderer {

	public RendererConfig config;

	/**
	 * Json deserialization builds instances through this no-argument constructor and then calls
	 * read, which fills config.
	 */
	public BetterBillboardRenderer() {
		super();
		config = new RendererConfig(BlendMode.ALPHA_PREMULTIPLIED, null);
	}

	public BetterBillboardRenderer(BlendMode blendMode, String texturePath) {
		super();
		config = new RendererConfig(blendMode, texturePath);
	}

	public BetterBillboardRenderer(BlendMode blendMode, String texturePath, BillboardParticleBatch batch) {
		this(blendMode, texturePath);
		setBatch(batch);
	}

	@Override
	public ParticleControllerComponent copy() {
		// The copy shares this renderer's batch instead of getting a new one.
		return new BetterBillboardRenderer(config.blendMode, config.texturePath, batch);
	}

	@Override
	public boolean isCompatible(ParticleBatch<?> batch) {
		if (batch instanceof BetterBillboardBatch) {
			BetterBillboardBatch billboardBatch = (BetterBillboardBatch)batch;
			return (config.blendMode == billboardBatch.getBlendMode()) && (config.texturePath.equals(billboardBatch.getTexturePath()));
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
        // Every renderer in an effect adds to one shared textures entry, and the first one to save
        // creates it.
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
