package com.belvivio.gfx;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;

/**
 * How a particle batch blends its particles into the frame.
 */
public enum BlendMode {
	ALPHA(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA),
	ALPHA_PREMULTIPLIED(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA),
	ADDITIVE(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

	/**
	 * Made once per constant and shared by every batch of that mode, so changing it changes them
	 * all.
	 */
	public final BlendingAttribute blendFunction;

	BlendMode(int source, int destination) {
		blendFunction = new BlendingAttribute(source, destination);
	}
}
