/*
 * Holds a point-sprite particle batch fixed to one blend mode and one texture path, which a
 * renderer can read back through the getters to match controllers to batches. The blend mode's
 * blending attribute goes to the superclass at construction, and load and save always throw
 * instead of reading or writing resources.
 */
package com.belvivio.gfx;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.particles.ParticleShader;
import com.badlogic.gdx.graphics.g3d.particles.ResourceData;
import com.badlogic.gdx.graphics.g3d.particles.batches.PointSpriteParticleBatch;

/**
 * A point sprite batch for one blend mode and texture, the twin of BetterBillboardBatch.
 */
public class BetterPointSpriteBatch extends PointSpriteParticleBatch {

	protected BlendMode blendMode;
	protected String texturePath;

	public BetterPointSpriteBatch(int capacity, ParticleShader.Config shaderConfig, BlendMode blendMode, DepthTestAttribute depthTestAttribute, String texturePath) {
		// The superclass receives the enum constant's blendFunction, one BlendingAttribute
		// instance created per mode in BlendMode.
		super(capacity, shaderConfig, blendMode.blendFunction, depthTestAttribute);
		this.blendMode = blendMode;
		this.texturePath = texturePath;
	}

	public BetterPointSpriteBatch(BlendMode blendMode, String texturePath) {
		// Short form with a capacity of 1000 particles, a shader config for point particles, and a
		// null depth-test attribute passed straight to the superclass.
		this(1000, new ParticleShader.Config(ParticleShader.ParticleType.Point), blendMode, null, texturePath);
	}

	public BlendMode getBlendMode() {
		return blendMode;
	}

	public String getTexturePath() {
		return texturePath;
	}

	@Override
	public void load(AssetManager manager, ResourceData resources) {
		throw new RuntimeException("Better batches are never loaded or saved!");
	}

	@Override
	public void save(AssetManager manager, ResourceData resources) {
		throw new RuntimeException("Better batches are never loaded or saved!");
	}
}
