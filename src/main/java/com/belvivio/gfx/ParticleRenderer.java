/*
 * Owns a ParticleSystem and the list of batches shared by every effect it draws. register gives
 * each controller of an effect a batch. It reuses one the controller's renderer accepts, or else
 * builds one from the renderer's config with a texture from the asset manager. It then hands the
 * effect the full batch list and adds it to the system. Each frame the order is update, then flush
 * (prepareBatch on each batch, then begin and draw), then sort (end), and then getRenderables.
 */
package com.belvivio.gfx;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.particles.ParticleController;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.ParticleBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Pool;

/**
 * Draws registered particle effects with one batch per blend mode and texture, through its own
 * particle system.
 */
public class ParticleRenderer implements RenderableProvider, Disposable {

	private final AssetManager assets;
	private final ParticleSystem system = new ParticleSystem();
	private final Array<ParticleBatch<?>> batches = new Array<ParticleBatch<?>>();

	public ParticleRenderer(AssetManager assets) {
		this.assets = assets;
	}

	/** Called on each batch before drawing, e.g. to give it the camera. */
	protected void prepareBatch(ParticleBatch<?> batch) {
	}

	public void register(ParticleEffect effect) {
		for (ParticleController controller : effect.getControllers()) {
			// A controller reuses any existing batch its renderer reports as compatible, so
			// effects can share batches across register calls.
			if (findBatch(controller) == null) {
				ParticleBatch<?> batch = null;
				if (controller.renderer instanceof BetterBillboardRenderer) {
					RendererConfig config = ((BetterBillboardRenderer) controller.renderer).config;
					BetterBillboardBatch billboards = new BetterBillboardBatch(config.blendMode, config.texturePath);
					// AssetManager.get throws when the path is not loaded, so the texture must be
					// in the manager before register.
					billboards.setTexture(assets.get(config.texturePath, Texture.class));
					batch = billboards;
				} else if (controller.renderer instanceof BetterPointSpriteRenderer) {
					RendererConfig config = ((BetterPointSpriteRenderer) controller.renderer).config;
					BetterPointSpriteBatch sprites = new BetterPointSpriteBatch(config.blendMode, config.texturePath);
					sprites.setTexture(assets.get(config.texturePath, Texture.class));
					batch = sprites;
				}
				// A controller whose renderer is neither of the two types gets no new batch.
				if (batch != null) {
					batches.add(batch);
					system.add(batch);
				}
			}
		}
		// Every batch is passed, not only new ones; each controller's renderer takes the one it
		// accepts.
		effect.setBatch(batches);
		system.add(effect);
	}

	private ParticleBatch<?> findBatch(ParticleController controller) {
		for (ParticleBatch<?> batch : batches) {
			if (controller.renderer.isCompatible(batch)) {
				return batch;
			}
		}
		return null;
	}

	/** Takes the effect out of the system; its owner disposes it. */
	public void remove(ParticleEffect effect) {
		system.remove(effect);
	}

	public void update() {
		system.update();
	}

	public void flush() {
		for (ParticleBatch<?> batch : batches) {
			prepareBatch(batch);
		}
		// prepareBatch runs on all batches before begin, so each has its per-frame state before
		// drawing starts.
		system.begin();
		system.draw();
	}

	/** Sorts and flushes the batches. */
	public void sort() {
		// Call after flush and before getRenderables, which reads what the batches produced.
		system.end();
	}

	@Override
	public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
		system.getRenderables(renderables, pool);
	}

	@Override
	public void dispose() {
		// Takes every effect out of the system and forgets the batch list; the effects stay with
		// their owners.
		system.removeAll();
		batches.clear();
	}
}
