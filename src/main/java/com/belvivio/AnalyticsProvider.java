/*
 * Keeps a common front for analytics backends and queues events raised before the backend is
 * ready. startSession calls configure and then tracks a "launched" event. Each trackEvent call
 * either goes straight to sendEvent or is stored in pendingEvents while isReady is false. Queued
 * events leave the queue only when flushPendingEvents runs, which replays them in order.
 * NoOpAnalyticsSink always reports ready, so with it nothing is ever queued.
 */
package com.belvivio;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.belvivio.store.PurchaseStore;
import com.belvivio.util.Log;

public abstract class AnalyticsProvider implements Disposable {
	/**
	 * Holds the three arguments of a trackEvent call made before the backend was ready, so
	 * flushPendingEvents can pass them to sendEvent unchanged.
	 */
	private class PendingEvent {
		public String eventName;
		public String eventValue;
		public int eventCount;
	}
	
	public static class Config {
		public String google_provider_id;
		public String ios_provider_id;
		public String[] source_types;
	}

	/**
	 * Discards every event; because isReady returns true, trackEvent goes straight to the empty
	 * sendEvent and pendingEvents stays empty.
	 */
	public static class NoOpAnalyticsSink extends AnalyticsProvider {

		@Override
		public void recordCustomEvent(int eventId, String eventName, String categoryId, String category, int count) {
		}

		@Override
		protected void configure(Config config) {
		}

		@Override
		protected void sendEvent(String eventName, String eventValue, int intAmount) {
		}

		@Override
		protected boolean isReady() {
			return true;
		}

		@Override
		public void recordEvent(String id, String category, String data, int intVal) {
		}

		@Override
		public void recordTimedEvent(String id, String category, String data, int intVal) {
		}

		@Override
		public void recordPurchase(PurchaseStore store, String id, String name, String category, String orderId) {
		}

		@Override
		public void identify(String userId) {
		}

		@Override
		public void dispose() {
		}

	}


	/**
	 * Kept in insertion order, and grows with every trackEvent call for as long as isReady stays
	 * false.
	 */
	private Array<PendingEvent> pendingEvents = new Array<PendingEvent>();

	public abstract void recordCustomEvent(int eventId, String eventName, String categoryId, String category, int count);
	
	protected abstract void configure(Config config);
	
	public abstract void recordPurchase(PurchaseStore store, String id, String name, String category, String orderId);
	
	public abstract void identify(String userId);
	/**
	 * The category is sent as the event value, with an amount of 0.
	 */
	public void logEvent(String eventId, String category) {
		trackEvent(eventId, category, 0);
	}

	protected abstract void sendEvent(String eventName, String eventValue, int intAmount);

	protected abstract boolean isReady();

	public abstract void recordEvent(String id, String category, String data, int count);
	public abstract void recordTimedEvent(String id, String category, String data, int integer);
	
	/**
	 * Each queued event is sent once, oldest first; clearing after the loop empties the queue so a
	 * second flush sends nothing.
	 */
	protected void flushPendingEvents() {
		for (PendingEvent e : pendingEvents) {
			sendEvent(e.eventName, e.eventValue, e.eventCount);
		}

		pendingEvents.clear();
	}

	/**
	 * configure runs first, so a backend that becomes ready inside configure sends "launched" at
	 * once; otherwise that event waits in the queue.
	 */
	public void startSession(Config config) {
		configure(config);

		Log.info("Reporting launched event.");
		trackEvent("launched");
	}

	public void trackEvent(String eventName) {
		trackEvent(eventName, null, 0);
	}

	/**
	 * Sends the event right away when the provider is ready, otherwise queues it.
	 */
	public void trackEvent(String eventName, String eventValue, int intAmount) {
		if (!isReady()) {
			PendingEvent e = new PendingEvent();
			e.eventName = eventName;
			e.eventValue = eventValue;
			e.eventCount = intAmount;

			pendingEvents.add(e);
		} else {
			sendEvent(eventName, eventValue, intAmount);
		}
	}
}
