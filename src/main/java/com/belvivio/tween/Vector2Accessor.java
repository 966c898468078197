/*
 * Tween accessor for Vector2 that tweens x, y, or both at once, chosen by the tween type.
 */
package com.belvivio.tween;

import aurelienribon.tweenengine.TweenAccessor;
import com.badlogic.gdx.math.Vector2;

public class Vector2Accessor implements TweenAccessor {

	public static final int X = 0;
	public static final int Y = 1;
	public static final int XY = 2;

	/**
	 * Returns 1 for X or Y and 2 for XY; any other type returns -1 and writes nothing.
	 */
	public int getValues(Vector2 target, int tweenType, float[] returnValues) {

		int res = -1;

		switch (tweenType) {

		case X: {
			returnValues[0] = target.x;
			res = 1;
			break;
		}

		case Y: {
			returnValues[0] = target.y;
			res = 1;
			break;
		}

		case XY: {
			returnValues[0] = target.x;
			returnValues[1] = target.y;
			res = 2;
			break;
		}

		}

		return res;

	}

	/**
	 * Single-axis types assign one field and leave the other as it was, and unknown types change
	 * nothing.
	 */
	public void setValues(Vector2 target, int tweenType, float[] newValues) {
		switch (tweenType) {
		case X: {
			target.x = newValues[0];
			break;
		}

		case Y: {
			target.y = newValues[0];
			break;
		}

		case XY: {
			target.set(newValues[0], newValues[1]);
			break;
		}

		}
	}

	@Override
	public int getValues(Object target, int tweenType, float[] returnValues) {
		return getValues((Vector2) target, tweenType, returnValues);
	}

	@Override
	public void setValues(Object target, int tweenType, float[] newValues) {
		setValues((Vector2) target, tweenType, newValues);
	}

}
