/*
 * Billboard particle batch that also remembers a blend mode and a texture path, which the
 * renderers check in isCompatible. Only the blend mode's blend function reaches the parent
 * constructor. load and save always throw, so instances have to be built in code and can never
 * come from asset loading or be written out.
 */
package com.belvivio.gfx;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.particles.ParticleShader;
import com.badlogic.gdx.graphics.g3d.particles.ResourceData;
import com.badlogic.gdx.graphics.g3d.particles.batches.BillboardParticleBatch;

public class BetterBillboardBatch extends BillboardParticleBatch {

    protected BlendMode blendMode;
    protected String texturePath;

    public BetterBillboardBatch (ParticleShader.AlignMode alignMode, boolean useGPU, int capacity, BlendMode blendMode, DepthTestAttribute depthTestAttribute, String texturePath) {
		// The parent receives only the blend function; the BlendMode itself is kept below so
		// renderers can compare it by reference.
		super(alignMode, useGPU, capacity, blendMode.blendFunction, depthTestAttribute);
        this.blendMode = blendMode;
        this.texturePath = texturePath;
    }

	/**
	 * The defaults are screen alignment, vertices built on the CPU, a capacity of 100 and no depth test
	 * attribute.
	 */
	public BetterBillboardBatch(BlendMode blendMode, String texturePath) {
		this(ParticleShader.AlignMode.Screen, false, 100, blendMode, null, texturePath);
	}

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public String getTexturePath() {
        return texturePath;
    }

    @Override
    public void load (AssetManager manager, ResourceData resources) {
        throw new RuntimeException("Better batches are never loaded or saved!");
    }

    @Override
    public void save (AssetManager manager, ResourceData resources) {
        throw new RuntimeException("Better batches are never loaded or saved!");
    }

}
