/*
 * Abstract tween accessor that keeps its own array of float values and reports every change to a
 * subclass through applyValue.
 */
package com.belvivio.tween;

import aurelienribon.tweenengine.TweenAccessor;

public abstract class ValueAccessor implements TweenAccessor {

	protected float[] values;

	public ValueAccessor(Float...values) {
		this.values = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			this.values[i] = values[i];
		}
	}

	/**
	 * Copies this instance's values whatever target and tweenType are given; returnValues must
	 * hold values.length entries.
	 */
	public int getValues(ValueAccessor target, int tweenType, float[] returnValues) {
		for (int i = 0; i < values.length; i++) {
			returnValues[i] = values[i];
		}
		return values.length;
	}

	public abstract void applyValue(int index, float prevValue, float newValue);

	public void setValues(ValueAccessor target, int tweenType, float[] newValues) {
		for (int i = 0; i < values.length; i++) {
			// applyValue runs before the store, so it sees the old value beside the new one, for
			// example 2 then 5.
			applyValue(i, values[i], newValues[i]);
			values[i] = newValues[i];
		}
	}

	@Override
	public int getValues(Object target, int tweenType, float[] returnValues) {
		return getValues((ValueAccessor) target, tweenType, returnValues);
	}

	@Override
	public void setValues(Object target, int tweenType, float[] newValues) {
		setValues((ValueAccessor) target, tweenType, newValues);
	}

}
