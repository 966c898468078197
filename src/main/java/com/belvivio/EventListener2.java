/*
 * Callbacks for loading progress and for scheduling or cancelling notifications by id.
 * NoOpEventListener ignores every call and is the listener the game starts with.
 */
package com.belvivio;

public interface EventListener2 {
	void onProgress(int percent);
	void onProgressDetail(int step, String stepName, String detail, float progress);
	void scheduleNotification(int id, String title, String message, float delaySeconds);
	void cancelNotification(int id);
	
	/**
	 * Each method has an empty body, so calls on it neither fail nor show anything.
	 */
	static class NoOpEventListener implements EventListener2 {
		@Override
		public void onProgress(int percent) {				
		}

		@Override
		public void onProgressDetail(int step, String stepName, String detail, float progress) {
			
		}

		@Override
		public void scheduleNotification(int id, String title, String message, float delaySeconds) {
		}

		@Override
		public void cancelNotification(int id) {
		}
	}
}
