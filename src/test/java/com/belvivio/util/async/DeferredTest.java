/*
 * Exercises Deferred's callback chain: each callback gets the previous result plus its own extra
 * arguments, and returning a Deferred holds the chain until that one fires. Results pass as plain
 * values, errors included. It also checks DeferredAll, which fires once every member has fired,
 * counting members paused on a returned Deferred, and hands on the first error value it saw.
 */
package com.belvivio.util.async;

import com.badlogic.gdx.utils.Array;
import com.belvivio.test.Headless;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DeferredTest {

	@BeforeAll
	static void start() {
		Headless.start();
	}

	/**
	 * Builds a callback that logs its result and extra arguments into seen, then returns returned,
	 * or the unchanged result when returned is null, so a chain can be traced as one flat list.
	 */
	private static Callback record(List<Object> seen, Object returned) {
		return new Callback() {
			public Object call(Object result, Object... args) {
				seen.add(result);
				for (Object arg : args) {
					seen.add(arg);
				}
				return returned == null ? result : returned;
			}
		};
	}

	@Test
	void chainPassesReturnValuesAndExtraArguments() {
		List<Object> seen = new ArrayList<>();
		Deferred<String> d = new Deferred<>();
		d.addCallback(record(seen, "second"), "x", 2);
		d.addCallback(record(seen, null));
		assertTrue(seen.isEmpty());
		// first reaches the first callback with x and 2, and its return value second feeds the
		// next callback; the later callback("ignored") adds nothing because the deferred has
		// already fired.
		d.callback("first");
		d.callback("ignored");
		assertEquals(List.of("first", "x", 2, "second"), seen);
		assertTrue(d.called);
	}

	@Test
	void returnedDeferredPausesTheChainUntilItFires() {
		List<Object> seen = new ArrayList<>();
		Deferred<Object> inner = new Deferred<>();
		Deferred<Object> outer = Deferred.succeed("start");
		// This callback returns inner, so the next one waits: outer counts as called, but only
		// start is logged until inner fires with reply.
		outer.addCallback(record(seen, inner));
		outer.addCallback(record(seen, null));
		assertEquals(List.of("start"), seen);
		assertTrue(outer.called);
		inner.callback("reply");
		assertEquals(List.of("start", "reply"), seen);
		// A callback added after the chain resumed runs at once with the current result, reply.
		outer.addCallback(record(seen, null));
		assertEquals(List.of("start", "reply", "reply"), seen);
	}

	@Test
	void errorsTravelAsValues() {
		RuntimeException error = new RuntimeException("boom");
		List<Object> seen = new ArrayList<>();
		// The error is passed as an ordinary successful result, and the callback receives that
		// same instance.
		Deferred.succeed(error).addCallback(record(seen, null));
		assertSame(error, seen.get(0));
	}

	@Test
	void deferredAllWaitsForEveryMemberAndKeepsTheFirstError() {
		List<Object> seen = new ArrayList<>();
		// An empty DeferredAll fires right away, so the callback runs once and fills seen index 0.
		new DeferredAll(new Array<Deferred>()).addCallback(record(seen, null));
		assertEquals(1, seen.size());

		Deferred<Object> a = new Deferred<>();
		Deferred<Object> b = new Deferred<>();
		Deferred<Object> pause = new Deferred<>();
		// a's own callback returns pause, so a stays pending after a.callback("a") until pause
		// fires.
		a.addCallback(record(new ArrayList<>(), pause));
		DeferredAll all = new DeferredAll(a, b);
		RuntimeException first = new RuntimeException("first");
		b.callback(first);
		a.callback("a");
		assertFalse(all.called);
		// Only now is every member done; the second error arrives after b's first, so first is
		// what the callback receives at seen index 1.
		pause.callback(new RuntimeException("second"));
		assertTrue(all.called);
		all.addCallback(record(seen, null));
		assertSame(first, seen.get(1));
	}
}
