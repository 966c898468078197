/*
 * Entity whose transform is reset each update to a pure translation to the camera's position, so
 * children follow the camera.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Matrix4;

public class CameraAnchor extends Entity {
	private Camera camera;
	
	public CameraAnchor(Camera camera) {
		this.camera = camera;
	}
	
	@Override
	public void update(float dt) {
		Matrix4 transform = getTransform();
		transform.idt();
		transform.translate(camera.position);
		super.update(dt);
	}
}
