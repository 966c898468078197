package com.belvivio.util.async;

/**
 * A step in a Deferred chain. It gets the current result and the extra arguments given to
 * addCallback; what it returns becomes the result for the next step.
 */
public interface Callback {

	/**
	 * When called through Deferred, args is empty rather than null if none were given.
	 */
	Object call(Object result, Object... args);
}
