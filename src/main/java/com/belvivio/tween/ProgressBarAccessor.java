/*
 * Tween accessor that animates a ProgressBar through its getValue and setValue methods.
 */
package com.belvivio.tween;

import aurelienribon.tweenengine.TweenAccessor;
import com.belvivio.ui.ProgressBar;

public class ProgressBarAccessor implements TweenAccessor {

	/**
	 * Tweens must pass this constant as their type, because no other value is handled.
	 */
	public static final int PROGRESS_VALUE = 100;

	/**
	 * PROGRESS_VALUE yields one value; any other type returns -1, and setValues then leaves the
	 * bar unchanged.
	 */
	public int getValues(ProgressBar target, int tweenType, float[] returnValues) {
		int res = -1;
		switch (tweenType) {
		case PROGRESS_VALUE: {
			returnValues[0] = target.getValue();
			res = 1;
			break;
		}
		}
		return res;
	}

	public void setValues(ProgressBar target, int tweenType, float[] newValues) {
		switch (tweenType) {
		case PROGRESS_VALUE: {
			target.setValue(newValues[0]);
			break;
		}
		}
	}

	@Override
	public int getValues(Object target, int tweenType, float[] returnValues) {
		return getValues((ProgressBar) target, tweenType, returnValues);
	}

	@Override
	public void setValues(Object target, int tweenType, float[] newValues) {
		setValues((ProgressBar) target, tweenType, newValues);
	}

}
