/*
 * Keeps one headless libGDX application with an empty listener. onRenderThread starts it if
 * needed, posts the task, and blocks up to 20 seconds for its result. A failure inside the task is
 * rethrown by get, wrapped in an ExecutionException.
 */
package com.belvivio.test;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** One headless libGDX application for the tests, and a way to run code on its render thread. */
public final class Headless {

	private Headless() {
	}

	/**
	 * Synchronized together with the null check, so callers racing here create at most one
	 * application, and none is created if Gdx.app is already set.
	 */
	public static synchronized void start() {
		if (Gdx.app == null) {
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			// Running 100 updates per second means posted runnables are picked up within about 10
			// ms.
			config.updatesPerSecond = 100;
			new HeadlessApplication(new ApplicationAdapter() {}, config);
		}
	}

	public static <T> T onRenderThread(Callable<T> task) throws Exception {
		start();
		CompletableFuture<T> result = new CompletableFuture<T>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}
}
