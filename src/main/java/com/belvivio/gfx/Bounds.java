package com.belvivio.gfx;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;

/**
 * The bounding box of a model instance: its centre and size in model space, and the same box
 * placed in the world by the last update.
 */
public class Bounds {

	/** Centre of the box in model space. */
	public final Vector3 center = new Vector3();
	/**
	 * The same object as center, so writing through either name changes both.
	 */
	public final Vector3 origin = center;
	/** Size of the box in model space. */
	public final Vector3 dimensions = new Vector3();
	/**
	 * The same object as dimensions.
	 */
	public final Vector3 size = dimensions;
	/** Half the size. */
	public final Vector3 extent = new Vector3();

	private final BoundingBox box = new BoundingBox();
	private final BoundingBox worldBox = new BoundingBox();
	/**
	 * Kept apart from worldBox so that intersects can use any transform without moving the box
	 * isInView tests.
	 */
	private final BoundingBox rayBox = new BoundingBox();
	private final Vector3 hit = new Vector3();

	public Bounds(ModelInstance instance) {
		instance.calculateBoundingBox(box);
		box.getCenter(center);
		box.getDimensions(dimensions);
		// For example, dimensions (2, 4, 6) give an extent of (1, 2, 3).
		extent.set(dimensions).scl(0.5f);
		// Until the first update the world box equals the model-space box, as if placed by the
		// identity transform.
		worldBox.set(box);
	}

	public void update(Matrix4 worldTransform) {
		worldBox.set(box).mul(worldTransform);
	}

	public boolean isInView(Camera camera) {
		return camera.frustum.boundsInFrustum(worldBox);
	}

	/** The distance along the ray to the box placed by the transform, or -1 when it misses. */
	public float intersects(Matrix4 worldTransform, Ray ray) {
		rayBox.set(box).mul(worldTransform);
		// The distance is from the ray's origin to the hit point: origin (0, 0, 0) and hit (3, 4,
		// 0) give 5.
		return Intersector.intersectRayBounds(ray, rayBox, hit) ? ray.origin.dst(hit) : -1;
	}
}
