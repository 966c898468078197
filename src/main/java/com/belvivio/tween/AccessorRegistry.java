package com.belvivio.tween;

import a.a.i;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.belvivio.ui.ProgressBar;

public class AccessorRegistry extends i {

	public AccessorRegistry() {
		super();
		// Registers one accessor per target class in the constructor. Tweening any of these types
		// depends on this registry being built first.
		a.a.d.a(Matrix4.class, new Matrix4Accessor());
		a.a.d.a(Node.class, new NodeAccessor());
		a.a.d.a(ProgressBar.class, new ProgressBarAccessor());
		a.a.d.a(Vector2.class, new Vector2Accessor());
		a.a.d.a(Vector3.class, new Vector3Accessor());
	}

}
