package com.belvivio.util.async;

import com.badlogic.gdx.utils.Array;

/**
 * Fires once every member has fired and run its own callbacks. The result is the first Throwable
 * among the members' results, or else the results in input order. An empty list fires at once.
 */
public class DeferredAll extends Deferred<Object> {

	private Object[] results;
	private int remaining;
	private Throwable error;

	public DeferredAll(Array<? extends Deferred> deferreds) {
		this(deferreds.toArray(Deferred.class));
	}

	public DeferredAll(Deferred... deferreds) {
		results = new Object[deferreds.length];
		remaining = deferreds.length;
		if (remaining == 0) {
			// An empty list fires at once with an empty Array.
			callback(new Array<Object>(results));
			return;
		}
		for (int i = 0; i < deferreds.length; i++) {
			deferreds[i].addCallback(new Callback() {
				@Override
				public Object call(Object result, Object... args) {
					// The index travels as the callback argument, so each result lands in input
					// order whatever order members fire in.
					int index = (Integer) args[0];
					results[index] = result;
					if (result instanceof Throwable && error == null) {
						error = (Throwable) result;
					}
					if (--remaining == 0) {
						// The first Throwable wins even when later members succeed.
						callback(error != null ? error : new Array<Object>(results));
					}
					// Returning the result unchanged leaves the member's own chain as it was.
					return result;
				}
			}, i);
		}
	}
}
