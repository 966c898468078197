package com.belvivio.util.freshdesk;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.belvivio.util.async.Deferred;

/**
 * The helpdesk's answer to a ticket: its HTTP status and body, or a Throwable when the request
 * failed. Completes its Deferred on the render thread.
 */
public class TicketResponseHandler implements Net.HttpResponseListener {

	private final Deferred result = new Deferred();
	/**
	 * Stays 0 when the request failed or was cancelled.
	 */
	private int httpStatus;
	private Object content;

	public Deferred getResult() {
		return result;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	/** The response body, or the Throwable of a failed or cancelled request. */
	public Object getContent() {
		return content;
	}

	@Override
	public void handleHttpResponse(Net.HttpResponse httpResponse) {
		httpStatus = httpResponse.getStatus().getStatusCode();
		// An HTTP error status still counts as an answer; only a failed or cancelled request
		// leaves a Throwable in content.
		finish(httpResponse.getResultAsString());
	}

	@Override
	public void failed(Throwable t) {
		finish(t);
	}

	@Override
	public void cancelled() {
		finish(new RuntimeException("Ticket request cancelled"));
	}

	private void finish(final Object value) {
		// Set before posting, so callbacks see it when they read getContent.
		content = value;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Deferred is not thread-safe, so the result is handed over on the render thread.
				result.callback(TicketResponseHandler.this);
			}
		});
	}
}
