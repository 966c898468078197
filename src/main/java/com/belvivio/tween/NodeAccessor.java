/*
 * Tween accessor that animates a model Node's scale as one uniform value.
 */
package com.belvivio.tween;

import aurelienribon.tweenengine.TweenAccessor;
import com.badlogic.gdx.graphics.g3d.model.Node;

public class NodeAccessor implements TweenAccessor {

	public static final int SCALE = 1;

	/**
	 * Only SCALE, which is 1, is handled and reports scale.x; any other type returns -1.
	 */
	public int getValues(Node target, int tweenType, float[] returnValues) {

		int res = -1;

		switch (tweenType) {
		case SCALE: {
			returnValues[0] = target.scale.x;
			res = 1;
			break;
		}

		}

		return res;

	}

	public void setValues(Node target, int tweenType, float[] newValues) {

		switch (tweenType) {
		case SCALE: {
			target.scale.set(newValues[0], newValues[0], newValues[0]);
			// Recomputes the node's transforms, and true makes the update reach its children too.
			target.calculateTransforms(true);
			break;
		}

		}

	}

	@Override
	public int getValues(Object target, int tweenType, float[] returnValues) {
		return getValues((Node) target, tweenType, returnValues);
	}

	@Override
	public void setValues(Object target, int tweenType, float[] newValues) {
		setValues((Node) target, tweenType, newValues);
	}

}
