/*
 * TweenManager whose constructor registers the project's accessors for matrices, model nodes,
 * progress bars and 2D and 3D vectors.
 */
package com.belvivio.tween;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.belvivio.ui.ProgressBar;

public class AccessorRegistry extends TweenManager {

	public AccessorRegistry() {
		super();
		// Tween.registerAccessor is static, so these registrations apply to every tween and not
		// only to this manager.
		Tween.registerAccessor(Matrix4.class, new Matrix4Accessor());
		Tween.registerAccessor(Node.class, new NodeAccessor());
		Tween.registerAccessor(ProgressBar.class, new ProgressBarAccessor());
		Tween.registerAccessor(Vector2.class, new Vector2Accessor());
		Tween.registerAccessor(Vector3.class, new Vector3Accessor());
	}

}
