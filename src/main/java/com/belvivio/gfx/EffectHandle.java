package com.belvivio.gfx;

import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;

/**
 * Hands out copies of one loaded particle effect. The template belongs to the asset manager.
 */
public class EffectHandle {

	private final ParticleEffect template;

	public EffectHandle(ParticleEffect template) {
		this.template = template;
	}

	public ParticleEffect obtain() {
		// Each call builds a new copy, so the template itself is never handed out.
		return template.copy();
	}

	/**
	 * Does nothing because the template belongs to the asset manager.
	 */
	public void dispose() {
	}
}
