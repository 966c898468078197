/*
 * Tween accessor for Vector3 that tweens any one of x, y and z, or all three together, chosen by
 * the tween type.
 */
package com.belvivio.tween;

import aurelienribon.tweenengine.TweenAccessor;
import com.badlogic.gdx.math.Vector3;

public class Vector3Accessor implements TweenAccessor {

	public static final int X = 0;
	public static final int Y = 1;
	public static final int Z = 2;
	public static final int XYZ = 3;

	/**
	 * Reports 1 value for a single axis and 3 for XYZ; any other type returns -1 with nothing
	 * written.
	 */
	public int getValues(Vector3 target, int tweenType, float[] returnValues) {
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

		case Z: {
			returnValues[0] = target.z;
			res = 1;
			break;
		}

		case XYZ: {
			returnValues[0] = target.x;
			returnValues[1] = target.y;
			returnValues[2] = target.z;
			res = 3;
			break;
		}
		}

		return res;
	}

	/**
	 * A single-axis write keeps the other two components, while XYZ sets all three from the first
	 * three entries of newValues.
	 */
	public void setValues(Vector3 target, int tweenType, float[] newValues) {
		switch (tweenType) {
		case X: {
			target.x = (newValues[0]);
			break;
		}

		case Y: {
			target.y = (newValues[0]);
			break;
		}

		case Z: {
			target.z = (newValues[0]);
			break;
		}

		case XYZ: {
			target.set(newValues[0], newValues[1], newValues[2]);
			break;
		}

		}

	}

	@Override
	public int getValues(Object target, int tweenType, float[] returnValues) {
		return getValues((Vector3) target, tweenType, returnValues);
	}

	@Override
	public void setValues(Object target, int tweenType, float[] newValues) {
		setValues((Vector3) target, tweenType, newValues);
	}

}
