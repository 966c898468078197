/*
 * Tween accessor that exposes parts of a Matrix4 as tweenable values: one translation axis, the
 * whole translation, a yaw angle about Y, or the diagonal scale entries. getValues and setValues
 * switch on the tween type. Temporary vectors and quaternions come from libGDX pools and are freed
 * before returning, so animating a matrix every frame allocates nothing new.
 */
package com.belvivio.tween;

import aurelienribon.tweenengine.TweenAccessor;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;

public class Matrix4Accessor implements TweenAccessor {

	public static final int TX = 0;
	public static final int TY = 1;
	public static final int TZ = 2;
	public static final int TXYZ = 3;
	public static final int YAW = 4;
	public static final int SXYZ = 5;

	/**
	 * Returns the yaw in degrees, never negative, taken from the matrix rotation as a quaternion.
	 */
	public static float getYaw(Matrix4 matrix) {
		final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
		final Pool<Quaternion> quaternionPool = Pools.get(Quaternion.class);
		Vector3 axes = vectorPool.obtain();
		axes.set(0, 1, 1);
		Quaternion q = quaternionPool.obtain();
		matrix.getRotation(q);
		// getAxisAngle overwrites axes with the rotation axis, and scaling by its normalized y
		// gives the signed angle about Y. For example, 90 degrees about -Y yields -90, which the
		// next step turns into 270.
		float angle = q.getAxisAngle(axes) * axes.nor().y;
		if (angle < 0) {
			angle += 360;
		}
		quaternionPool.free(q);
		vectorPool.free(axes);
		return angle;
	}

	/**
	 * Replaces the rotation with a pure yaw about Y while keeping the translation; setToRotation
	 * resets the other entries, so any earlier tilt or scale is lost.
	 */
	public static void setYaw(Matrix4 matrix, float yaw) {
		final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
		Vector3 translation = vectorPool.obtain();
		matrix.getTranslation(translation);
		matrix.setToRotation(0, 1, 0, yaw);
		matrix.setTranslation(translation);
		vectorPool.free(translation);
	}

	/**
	 * Writes the diagonal entries directly; they equal the scale only while the matrix carries no
	 * rotation.
	 */
	public static void setScale(Matrix4 matrix, float x, float y, float z) {
		matrix.val[Matrix4.M00] = x;
		matrix.val[Matrix4.M11] = y;
		matrix.val[Matrix4.M22] = z;
	}

	/**
	 * Returns the number of values written, or -1 for an unknown tween type; returnValues needs
	 * room for three entries for TXYZ and SXYZ.
	 */
	public int getValues(Matrix4 target, int tweenType, float[] returnValues) {

		int res = -1;

		switch (tweenType) {
		case TX: {
			final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
			Vector3 translation = vectorPool.obtain();
			target.getTranslation(translation);
			returnValues[0] = translation.x;
			vectorPool.free(translation);
			res = 1;
			break;
		}

		case TY: {
			final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
			Vector3 translation = vectorPool.obtain();
			target.getTranslation(translation);
			returnValues[0] = translation.y;
			vectorPool.free(translation);
			res = 1;
			break;
		}

		case TZ: {
			final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
			Vector3 translation = vectorPool.obtain();
			target.getTranslation(translation);
			returnValues[0] = translation.z;
			vectorPool.free(translation);
			res = 1;
			break;
		}

		case TXYZ: {
			final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
			Vector3 translation = vectorPool.obtain();
			target.getTranslation(translation);
			returnValues[0] = translation.x;
			returnValues[1] = translation.y;
			returnValues[2] = translation.z;
			vectorPool.free(translation);
			res = 3;
			break;
		}

		case YAW: {
			returnValues[0] = getYaw(target);
			res = 1;
			break;
		}

		case SXYZ: {
			returnValues[0] = target.val[Matrix4.M00];
			returnValues[1] = target.val[Matrix4.M11];
			returnValues[2] = target.val[Matrix4.M22];
			res = 3;
			break;
		}

		}

		return res;

	}

	/**
	 * The single-axis types read the current translation first so the other two components stay
	 * unchanged.
	 */
	public void setValues(Matrix4 target, int tweenType, float[] newValues) {

		switch (tweenType) {
		case TX: {
			final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
			Vector3 translation = vectorPool.obtain();
			target.getTranslation(translation);
			target.setTranslation(newValues[0], translation.y, translation.z);
			vectorPool.free(translation);
			break;
		}

		case TY: {
			final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
			Vector3 translation = vectorPool.obtain();
			target.getTranslation(translation);
			target.setTranslation(translation.x, newValues[0], translation.z);
			vectorPool.free(translation);
			break;
		}

		case TZ: {
			final Pool<Vector3> vectorPool = Pools.get(Vector3.class);
			Vector3 translation = vectorPool.obtain();
			target.getTranslation(translation);
			target.setTranslation(translation.x, translation.y, newValues[0]);
			vectorPool.free(translation);
			break;
		}

		case TXYZ: {
			target.setTranslation(newValues[0], newValues[1], newValues[2]);
			break;
		}

		case YAW: {
			setYaw(target, newValues[0]);
			break;
		}

		case SXYZ: {
			setScale(target, newValues[0], newValues[1], newValues[2]);
			break;
		}

		}

	}

	@Override
	public int getValues(Object target, int tweenType, float[] returnValues) {
		return getValues((Matrix4) target, tweenType, returnValues);
	}

	@Override
	public void setValues(Object target, int tweenType, float[] newValues) {
		setValues((Matrix4) target, tweenType, newValues);
	}

}
