package com.belvivio.util.freshdesk;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;
import com.belvivio.util.async.Deferred;

/**
 * A support ticket for the helpdesk whose address is the "helpdesk" setting: a subject, an HTML
 * description, the sender's e-mail and custom fields, posted as JSON.
 */
public class TicketRequest {

	public String subject;
	public String description;
	public String email;
	/**
	 * The field names become the JSON keys, so renaming one changes what is posted.
	 */
	public ObjectMap<String, String> custom_fields = new ObjectMap<String, String>();

	public TicketRequest(String subject, String description, String email) {
		this.subject = subject;
		this.description = description;
		this.email = email;
	}

	/** Fires on the render thread with the TicketResponseHandler once the helpdesk answers. */
	public Deferred send() {
		// Standard JSON with quoted names, not the library's default looser output.
		Json json = new Json(JsonWriter.OutputType.json);
		Net.HttpRequest request = new HttpRequestBuilder().newRequest()
				.method(Net.HttpMethods.POST)
				.url(BaseGame.getInstance().getSettings().getString("helpdesk"))
				.header("Content-Type", "application/json")
				.content(json.toJson(this))
				.build();
		TicketResponseHandler handler = new TicketResponseHandler();
		Gdx.net.sendHttpRequest(request, handler);
		// Returned before the request completes; the helpdesk's answer arrives through its
		// callbacks.
		return handler.getResult();
	}
}
