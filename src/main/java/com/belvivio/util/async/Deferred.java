package com.belvivio.util.async;

import com.badlogic.gdx.utils.Array;
import com.belvivio.util.Log;

/**
 * A result that arrives later. Callbacks run in the order they were added, each getting the
 * previous one's return value; a returned Deferred pauses the chain until it fires. Errors travel
 * as Throwable results. Not thread-safe: fire it on the render thread.
 */
public class Deferred<T> {

	/**
	 * Set by the first callback(); from then on, addCallback runs new callbacks at once.
	 */
	public boolean called;

	private Object result;
	private Array<Callback> callbacks = new Array<Callback>();
	private Array<Object[]> callbackArgs = new Array<Object[]>();
	private boolean running;
	private boolean paused;

	public static <T> Deferred<T> succeed(T value) {
		Deferred<T> deferred = new Deferred<T>();
		deferred.callback(value);
		return deferred;
	}

	public void addCallback(Callback callback, Object... args) {
		callbacks.add(callback);
		// A null vararg becomes an empty array, so callbacks can read args without a null check.
		callbackArgs.add(args == null ? new Object[0] : args);
		if (called) {
			// While the chain is running or paused, this call returns at once and the new callback
			// waits in the queue.
			runCallbacks();
		}
	}

	public void callback(Object result) {
		if (called) {
			// A second result is dropped and the first one stays.
			Log.warning("Deferred called more than once; ignored.");
			return;
		}
		called = true;
		this.result = result;
		runCallbacks();
	}

	private void runCallbacks() {
		// A callback that adds more callbacks re-enters here; the outer loop picks them up.
		if (running || paused) {
			return;
		}
		running = true;
		try {
			while (callbacks.size > 0 && !paused) {
				Callback next = callbacks.removeIndex(0);
				Object[] args = callbackArgs.removeIndex(0);
				result = next.call(result, args);
				// Returning this Deferred itself does not pause, since it would wait on itself
				// forever.
				if (result instanceof Deferred && result != this) {
					paused = true;
					((Deferred<?>) result).addCallback(new Callback() {
						@Override
						public Object call(Object value, Object... ignored) {
							// The inner Deferred's value replaces the result, and the chain
							// resumes from the next callback.
							paused = false;
							result = value;
							runCallbacks();
							return value;
						}
					});
				}
			}
		} finally {
			running = false;
		}
	}
}
