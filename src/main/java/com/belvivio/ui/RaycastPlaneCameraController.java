/*
 * Turns touch drags, two-finger pinches and mouse scrolling into camera panning ("dolly") and
 * zooming over a world plane, with momentum after release. Screen points are projected onto the
 * plane through camera pick rays, so the world point under a finger or cursor stays under it as
 * the view moves. The camera position is always rebuilt as the starting position plus a zoom
 * offset along the view direction plus a dolly offset. Momentum is set when the last finger lifts
 * and is spent by update(delta), which must be called every frame. dollyTo drives the same drag
 * path from a tween while real input is locked out.
 */
package com.belvivio.ui;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.TimeUtils;
import com.belvivio.glitterdeep.ui.CompletionWatcher;
import com.belvivio.BaseGame;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Log;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class RaycastPlaneCameraController extends InputAdapter implements
		TweenAccessor<RaycastPlaneCameraController> {

	/**
	 * Tween type for which getValues and setValues read and write the last screen position as two
	 * values.
	 */
	public static final int TWEEN_POSITION = 1;

	private Camera _camera;

	/**
	 * Fingers currently down: raised by touchDown, lowered by touchUp and set to 1 by dollyTo.
	 */
	private int _numTouches = 0;

	/**
	 * Distance along the camera's view direction from the starting position, kept within the zoom
	 * range.
	 */
	private float _currentZoom = 1;

	private Plane _plane;

	private boolean _locked = false;

	/**
	 * Touch count at the previous drag event; a pinch zooms only when this count and the current
	 * one are both 2, so the first two-finger event just records the pointers.
	 */
	private int _previousNumTouches = 0;

	private boolean _inputInProgress = false;
	
	private long _lastPinchTime = 0;

	/**
	 * Screen anchor of the previous drag event (one pointer or the two-pointer midpoint), which
	 * the next dolly measures from.
	 */
	private Vector2 _lastScreenPosition = new Vector2();

	/**
	 * Last pan step and, below, last zoom change; setVelocities turns these into momentum.
	 */
	private Vector3 _lastDollyApplied = new Vector3();

	private float _lastZoomApplied = 0;

	/**
	 * Camera position at construction; both offsets are applied to this base.
	 */
	private Vector3 _startingCameraPos = new Vector3();

	private Vector3 _dollyOffset = new Vector3();

	private Vector3 _zoomOffset = new Vector3();

	private float _zoomVelocity = 0;

	private Vector3 _dollyVelocity = new Vector3();

	private Vector2 _pointer1 = new Vector2();

	private Vector2 _pointer2 = new Vector2();

	private Vector2 _prevPointer1 = new Vector2();

	private Vector2 _prevPointer2 = new Vector2();

	private float _mouseScrollZoomFactor = -10;
	
	/**
	 * Milliseconds after a pinch during which one-finger drags don't pan and a release gives zoom
	 * momentum instead of pan momentum.
	 */
	private long _pinchReleaseTime = 200;

	private float _minZoom = 1;

	private float _maxZoom = 75;

	private Vector3 _minDolly = null;

	private Vector3 _maxDolly = null;

	/**
	 * Momentum stops below these; the dolly threshold is compared with the squared length of the
	 * velocity.
	 */
	private float _minDollyVelocity = 0.2f;

	private float _minZoomVelocity = 0.2f;

	private float _dollyVelocityFactor = 1;

	private float _zoomVelocityFactor = 1;

	/**
	 * Fraction of each velocity removed per second, scaled by the frame delta.
	 */
	private float _dollyDampeningPerSecond = 5;
	
	private float _zoomDampeningPerSecond = 2;

	public RaycastPlaneCameraController(Camera camera, Plane plane) {
		_camera = camera;
		_plane = plane;
		_startingCameraPos.set(_camera.position);
	}

	/**
	 * Clamps the summed offset per axis only once both bounds exist, that is after setDollyRange.
	 */
	private void adjustDolly(Vector3 difference) {
		_dollyOffset.add(difference);

		if (_minDolly != null && _maxDolly != null)
			GameUtils.clampVector3(_dollyOffset, _minDolly, _maxDolly);
	}

	/**
	 * Gesture anchor: pointer 0 for one touch, the midpoint of pointers 0 and 1 for two or more,
	 * or the live mouse position with no touches; (100,200) and (300,400) give (200,300).
	 */
	private void calculateCurrentScreenPoint(Vector2 screenPoint) {
		if (_numTouches > 0) {
			screenPoint.set(_pointer1);
			if (_numTouches > 1) {
				screenPoint.add(_pointer2).scl(0.5f);
			}
		} else {
			screenPoint.set(Gdx.input.getX(), Gdx.input.getY());
		}
	}

	private void clearVelocities() {
		_zoomVelocity = 0;
		_dollyVelocity.set(0, 0, 0);
	}

	/**
	 * Shared by real drags and tweened dollies; momentum is cleared because the view is being
	 * steered directly again.
	 */
	private boolean doTouchDragged(int screenX, int screenY, int pointer) {
		updatePointer(screenX, screenY, pointer);

		clearVelocities();

		if (_numTouches == 2) {
			if (_previousNumTouches == 2) {
				Pool<Vector2> vector2Pool = Pools.get(Vector2.class);
				Vector2 pointerDiff = vector2Pool.obtain();
				Vector2 prevPointerDiff = vector2Pool.obtain();
				pointerDiff.set(_pointer2).sub(_pointer1);
				prevPointerDiff.set(_prevPointer2).sub(_prevPointer1);
				// Zoom is the change in finger distance in pixels: fingers 100 px apart before and
				// 130 px now zoom by +30.
				float zoomAmount = pointerDiff.len()
						- prevPointerDiff.len();
				
				vector2Pool.free(pointerDiff);
				vector2Pool.free(prevPointerDiff);
				
				zoom(zoomAmount);
				
				// Panning by the midpoint lets one two-finger gesture pan and zoom at once.
				if (_inputInProgress)
					dolly();
			}
			_lastPinchTime = TimeUtils.millis();
		} else if (_numTouches == 1 && _inputInProgress) {
			// One-finger drags are ignored until _pinchReleaseTime has passed since the last
			// pinch, so the anchor switching from the pinch midpoint to a single pointer doesn't
			// pan the view.
			if (TimeUtils.millis() - _lastPinchTime > _pinchReleaseTime)
				dolly();
		}

		// This event's anchor, pointers and touch count become the baseline for the next drag.
		calculateCurrentScreenPoint(_lastScreenPosition);

		_prevPointer1.set(_pointer1);
		_prevPointer2.set(_pointer2);

		_previousNumTouches = _numTouches;

		_inputInProgress = true;

		return true;
	}

	/**
	 * Pans so the plane point under the previous anchor ends up under the current one: the step is
	 * previous plane point minus current plane point, added to the dolly offset.
	 */
	private void dolly() {
		if (_numTouches > 0) {
			Pool<Vector2> vector2Pool = Pools.get(Vector2.class);
			Vector2 currentScreenPoint = vector2Pool.obtain();

			calculateCurrentScreenPoint(currentScreenPoint);

			Pool<Vector3> vector3Pool = Pools.get(Vector3.class);
			Vector3 lastPlanePoint = vector3Pool.obtain();
			screenToPlane(_lastScreenPosition, lastPlanePoint);

			Vector3 currentPlanePoint = vector3Pool.obtain();
			screenToPlane(currentScreenPoint, currentPlanePoint);

			_lastDollyApplied.set(lastPlanePoint).sub(currentPlanePoint);
			adjustDolly(_lastDollyApplied);

			vector3Pool.free(lastPlanePoint);
			vector3Pool.free(currentPlanePoint);
			vector2Pool.free(currentScreenPoint);

			updateCameraPosition();
		}
	}

	private void screenToPlane(Vector2 screenPoint, Vector3 worldPoint) {
		Ray pickRay = _camera.getPickRay(screenPoint.x, screenPoint.y);
		Intersector.intersectRayPlane(pickRay, _plane, worldPoint);
	}

	/**
	 * Called when the last finger lifts. A pinch within _pinchReleaseTime gives zoom momentum,
	 * otherwise a finished drag gives pan momentum; both divide the last step by the frame time,
	 * so a zoom step of 3 at delta 0.016 gives 187.5 per second.
	 */
	private void setVelocities() {
		if (TimeUtils.millis() - _lastPinchTime <= _pinchReleaseTime)
			_zoomVelocity = _lastZoomApplied * (_zoomVelocityFactor / Gdx.graphics.getDeltaTime());
		else if (_previousNumTouches > 0)
			_dollyVelocity.set(_lastDollyApplied).scl(_dollyVelocityFactor / Gdx.graphics.getDeltaTime());
	}

	private void updateCameraPosition() {
		_camera.position.set(_startingCameraPos).add(_zoomOffset)
				.add(_dollyOffset);
		_camera.update();
	}

	private void updatePointer(int screenX, int screenY, int pointer) {
		switch (pointer) {
		case 0:
			_pointer1.set(screenX, screenY);
			break;
		case 1:
			_pointer2.set(screenX, screenY);
			break;
		}
	}

	/**
	 * Each velocity moves the view by velocity * delta, then loses dampening * delta of itself; at
	 * 5 per second and delta 0.016 the dolly speed keeps 92% per frame.
	 */
	private void updateVelocities(float delta) {
		boolean bUpdateNeeded = false;

		if (_dollyVelocity.len2() > _minDollyVelocity) {
			Pool<Vector3> vector3Pool = Pools.get(Vector3.class);
			Vector3 velocity = vector3Pool.obtain();
			velocity.set(_dollyVelocity).scl(delta);
			adjustDolly(velocity);
						
			velocity.set(_dollyVelocity).scl(_dollyDampeningPerSecond * delta);
			_dollyVelocity.sub(velocity);

			vector3Pool.free(velocity);
			
			bUpdateNeeded = true;
		}

		if (Math.abs(_zoomVelocity) > _minZoomVelocity) {
			zoom(_zoomVelocity * delta);
			_zoomVelocity -= _zoomVelocity * _zoomDampeningPerSecond * delta;
			bUpdateNeeded = true;
		}

		if (bUpdateNeeded)
			updateCameraPosition();
	}

	/**
	 * Zooms within the zoom range, then pans so the plane point under the anchor stays fixed; does
	 * nothing while the maximum is not above the minimum.
	 */
	private void zoom(float zoomAmount) {
		if (_maxZoom <= _minZoom) return;

		Pool<Vector3> vector3Pool = Pools.get(Vector3.class);
		Vector3 worldPoint = vector3Pool.obtain();
		Vector3 postZoomWorldPoint = vector3Pool.obtain();
		Vector3 worldPointDiff = vector3Pool.obtain();

		Pool<Vector2> vector2Pool = Pools.get(Vector2.class);
		Vector2 currentScreenPoint = vector2Pool.obtain();

		calculateCurrentScreenPoint(currentScreenPoint);
		screenToPlane(currentScreenPoint, worldPoint);

		float prevZoom = _currentZoom;
		_currentZoom = GameUtils.clamp(
				_currentZoom + zoomAmount, _minZoom, _maxZoom);
		// The clamped change, not the requested amount, is what feeds zoom momentum.
		_lastZoomApplied = _currentZoom - prevZoom;

		// Offset is absolute (direction times total zoom), and the camera is moved before
		// re-projecting because pick rays come from its current state.
		_zoomOffset.set(_camera.direction).scl(_currentZoom);
		updateCameraPosition();

		// Keep the point under the cursor fixed on the plane while zooming
		screenToPlane(currentScreenPoint, postZoomWorldPoint);
		worldPointDiff.set(worldPoint).sub(postZoomWorldPoint);
		adjustDolly(worldPointDiff);

		updateCameraPosition();

		vector3Pool.free(worldPoint);
		vector3Pool.free(postZoomWorldPoint);
		vector3Pool.free(worldPointDiff);
		vector2Pool.free(currentScreenPoint);
	}

	/**
	 * Animates a one-finger drag from (x, y) to (endX, endY) in screen pixels over time seconds on
	 * the game's tween manager. Real touches are refused until the returned Deferred completes,
	 * when the callback clears the touch state and the lock. If no drag was in progress, the first
	 * tweened step only sets the baseline.
	 */
	public Deferred dollyTo(final float x, final float y, final float endX,
			final float endY, float time) {
		Log.debug("Dollying from {0}, {1} to {2}, {3} in {4} seconds", x, y,
				endX, endY, time);
		_lastScreenPosition.set(x, y);
		_pointer1.set(x, y);
		_numTouches = 1;
		_locked = true;
		clearVelocities();

		Tween tween = Tween.to(this, TWEEN_POSITION, time).target(endX, endY);
		tween.start(BaseGame.getInstance().getTweenManager());
		Deferred result = new CompletionWatcher(tween);

		result.addCallback(new Callback() {
			@Override
			public Object call(Object value, Object... params) {
				Log.debug(
						"Dollying from {0}, {1} to {2}, {3} complete, firing deferred.",
						x, y, endX, endY);
				_numTouches = 0;
				_inputInProgress = false;
				_locked = false;
				return value;
			}
		});

		return result;
	}

	/**
	 * The stored dolly bounds' x and y are used as screen targets, so setDollyRange must have been
	 * called.
	 */
	public Deferred dollyToMax(float x, float y, float time) {
		return dollyTo(x, y, _maxDolly.x, _maxDolly.y, time);
	}

	public Deferred dollyToMin(float x, float y, float time) {
		return dollyTo(x, y, _minDolly.x, _minDolly.y, time);
	}

	/**
	 * Reports the current anchor as two values; any other tween type returns -1.
	 */
	@Override
	public int getValues(RaycastPlaneCameraController target, int tweenType,
			float[] returnValues) {
		int result = -1;
		switch (tweenType) {

		case TWEEN_POSITION:
			returnValues[0] = target._lastScreenPosition.x;
			returnValues[1] = target._lastScreenPosition.y;
			result = 2;

			break;
		}

		return result;
	}

	/**
	 * Touch state is dropped only while no dollyTo is running.
	 */
	public void reset() {
		if (!_locked) {
			_numTouches = 0;
			_previousNumTouches = 0;
			_inputInProgress = false;
		}
	}

	/**
	 * With the default factor of -10, amountY 1 zooms by -10.
	 */
	@Override
	public boolean scrolled(float amountX, float amountY) {
		zoom(amountY * _mouseScrollZoomFactor);
		return true;
	}

	/**
	 * Creates the bounds on first call, updates them in place after, and clamps the current offset
	 * at once; the camera moves on its next position update.
	 */
	public void setDollyRange(float minX, float minY, float minZ, float maxX,
			float maxY, float maxZ) {

		if (_minDolly == null)
			_minDolly = new Vector3(minX, minY, minZ);
		else
			_minDolly.set(minX, minY, minZ);

		if (_maxDolly == null)
			_maxDolly = new Vector3(maxX, maxY, maxZ);
		else
			_maxDolly.set(maxX, maxY, maxZ);

		GameUtils.clampVector3(_dollyOffset, _minDolly, _maxDolly);
	}

	public void setMouseScrollZoomFactor(float mouseScrollZoomFactor) {
		this._mouseScrollZoomFactor = mouseScrollZoomFactor;
	}

	@Override
	public void setValues(RaycastPlaneCameraController target, int tweenType,
			float[] newValues) {
		switch (tweenType) {

		case TWEEN_POSITION:
			// Tweened values are truncated to ints and fed in as pointer 0 drags.
			target.doTouchDragged((int) newValues[0], (int) newValues[1], 0);
			break;

		}
	}

	/**
	 * Only the zoom value is clamped here; _zoomOffset keeps its value until the next zoom call.
	 */
	public void setZoomRange(float minZoom, float maxZoom) {
		_minZoom = minZoom;
		_maxZoom = maxZoom;
		_currentZoom = GameUtils.clamp(_currentZoom, _minZoom,
				_maxZoom);
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (_locked)
			return false;

		_numTouches++;
		updatePointer(screenX, screenY, pointer);

		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		// Only pointers 0 and 1 are tracked.
		if (_locked || pointer > 1) return false;
		
		return doTouchDragged(screenX, screenY, pointer);
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (_locked) return false;
		
		// Kept at zero or above when touchUp arrives without a matching touchDown.
		_numTouches = Math.max(0, _numTouches - 1);

		updatePointer(screenX, screenY, pointer);

		if (_numTouches == 0) 
			setVelocities();

		// The count of fingers still down, so a later tap or a finger put back on does not act on
		// the finished gesture.
		_previousNumTouches = _numTouches;
		_inputInProgress = false;
		_prevPointer1.set(_pointer1);
		_prevPointer2.set(_pointer2);

		return true;
	}

	/**
	 * Momentum runs only between gestures and outside dollyTo.
	 */
	public void update(float delta) {
		if (!_inputInProgress && !_locked)
			updateVelocities(delta);
	}

}
