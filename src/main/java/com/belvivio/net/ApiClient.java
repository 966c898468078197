/*
 * Sends HTTP requests to the game server through libGDX's Net API and hands each result back as a
 * Deferred. send stores a fresh Deferred under the response listener; the listener records the
 * outcome on a network thread, posts itself to the render thread, and complete looks the Deferred
 * up by listener and fires it. request parses JSON replies into a given type, while signIn stores
 * the returned Session, whose user name and token buildRequest adds to every later request. Query
 * strings use the static charset and separators shared by all instances.
 */
package com.belvivio.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpRequestHeader;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.async.Deferred;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiClient
{
	public static String charset = "UTF-8";
	public static String keyValueSeparator = "=";
	public static String pairSeparator = "&";
	/**
	 * Type the sign-in reply is parsed into; setUserClass lets a Session subclass carry extra
	 * fields.
	 */
	private static Class<? extends Session> userClass = Session.class;

	private String apiVersion;
	/**
	 * Keyed by listener instance, so a listener object serves one request at a time; sending again
	 * with the same listener replaces the earlier Deferred.
	 */
	private ObjectMap<Net.HttpResponseListener, Deferred> pendingRequests = new ObjectMap<>();
	private String serverUrl;
	private Session session;

	public class AuthExpiredException extends RuntimeException
	{
		public AuthExpiredException(String message)
		{
			super(message);
		}
	}

	/**
	 * After a callback, result holds null on cancel, the Throwable on failure, or the body string
	 * with statusCode set; run then completes on the render thread.
	 */
	private class ResultListener implements Net.HttpResponseListener, Runnable
	{
		protected int statusCode = 0;
		protected Object result;

		@Override
		public void cancelled()
		{
			result = null;

			Gdx.app.postRunnable(this);
		}

		@Override
		public void failed(Throwable t)
		{
			result = t;

			Gdx.app.postRunnable(this);
		}

		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse)
		{
			statusCode = httpResponse.getStatus().getStatusCode();
			result = httpResponse.getResultAsString();

			Gdx.app.postRunnable(this);
		}

		@Override
		public void run()
		{
			complete(this, result);
		}
	}

	private class TypedResultListener<T> extends ResultListener
	{
		private Class<T> type;

		public TypedResultListener(Class<T> type)
		{
			this.type = type;
		}

		/**
		 * A Throwable passes through unchanged. Otherwise the status decides: 200 parses the body
		 * into type, 401 becomes AuthExpiredException, and anything else, including other 2xx
		 * codes and a cancel (statusCode 0, no body, so ERROR_UNKNOWN), becomes a
		 * RuntimeException.
		 */
		@Override
		public void run()
		{
			if(!(result instanceof Throwable))
			{
				String json = null;

				if(result instanceof String)
				{
					json = (String)result;

					Log.info("SERVER RESPONSE:\n{0}: {1}", statusCode, result);
				}

				switch(statusCode)
				{
					case HttpStatus.SC_OK:
						result =
								BaseGame.getInstance().getDeserializer().fromJson(
                                        type,
										json);

						break;
					case HttpStatus.SC_UNAUTHORIZED:
						result = new AuthExpiredException(Localization.get("ERROR_EXPIRED"));

						break;
					default:
						String error;

						if(json == null) error = Localization.get("ERROR_UNKNOWN");
						// Try getting a message out of a JSON response
						else try
						{
							// A body such as {"message":"Bad id"} gives "Bad id"; valid JSON
							// without that field falls back to the raw body.
							error = new JsonReader().parse(json).getString("message", json);
						}
						catch(Exception e)
						{
							error = json;
						}

						result = new RuntimeException(error);

						break;
				}
			}

			super.run();
		}
	}

	public ApiClient(String serverUrl)
	{
		this.serverUrl = serverUrl;
	}

	/**
	 * The Deferred is stored before the request goes out, so it is in place whenever the listener
	 * reports back.
	 */
	private Deferred send(Net.HttpRequest request, Net.HttpResponseListener responseListener)
	{
		Log.info("SENT TO SERVER:\n{0}", request.getUrl());

		Deferred pending = new Deferred();

		pendingRequests.put(responseListener, pending);

		Gdx.net.sendHttpRequest(request, responseListener);

		return pending;
	}

	private static String encode(String input, String charset)
	{
		try
		{
			return URLEncoder.encode(input, charset);
		}
		catch(UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	// Escapes characters that would end a JSON string literal early
	private static String escapeJson(String value)
	{
		if(value == null) return null;

		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Arguments must alternate name then value, each turned into text with toString and
	 * URL-encoded. For example buildQuery("q", "a b", "n", 3) gives q=a+b&n=3 once the trailing
	 * separator is dropped; no arguments give an empty string.
	 */
	public static String buildQuery(Object... parameters)
	{
		StringBuffer query = new StringBuffer();

		for(int i = 0; i < parameters.length; i++)
		{
			// The i++ here moves to the value; the loop's own increment then moves to the next
			// name.
			String name = parameters[i++].toString();
			String value = parameters[i].toString();

			query.append(encode(name, charset));
			query.append(keyValueSeparator);
			query.append(encode(value, charset));
			query.append(pairSeparator);
		}

		if(query.length() > 0) query.deleteCharAt(query.length() - 1);

		return query.toString();
	}

	private void complete(Net.HttpResponseListener responseListener, Object result)
	{
		Deferred pending = pendingRequests.remove(responseListener);

		pending.callback(result);
	}

	public static void setUserClass(Class<? extends Session> userClass)
	{
		ApiClient.userClass = userClass;
	}

	/**
	 * GET carries parameters in the URL query; other verbs send them as a form-encoded body, left
	 * out when parameters is null. Session and API version headers are added whenever they are
	 * set.
	 */
	private Net.HttpRequest buildRequest(String endpoint, String verb, Object... parameters)
	{
		Net.HttpRequest request = new Net.HttpRequest(verb);

		if("GET".equals(verb))
		{
			request.setUrl(buildUrl(endpoint, parameters));
		}
		else
		{
			request.setUrl(buildUrl(endpoint));

			// Request body is optional
			if(parameters != null)
			{
				request.setHeader(HttpRequestHeader.ContentType, "application/x-www-form-urlencoded");
				request.setContent(buildQuery(parameters));
			}
		}

		if(session != null)
		{
			request.setHeader("X-API-USER", session.username);
			request.setHeader("X-API-TOKEN", session.auth_token);
		}

		if(apiVersion != null)
		{
			request.setHeader("API-VERSION", apiVersion);
		}

		return request;
	}

	/**
	 * The returned Deferred fires with an instance of returnType on 200, or with a Throwable
	 * otherwise, as TypedResultListener decides.
	 */
	public <T> Deferred request(String endpoint, Class<T> returnType, String verb, Object... parameters)
	{
		Net.HttpRequest request = buildRequest(endpoint, verb, parameters);

		request.setHeader(HttpRequestHeader.Accept, "application/json");

		return send(request, new TypedResultListener<T>(returnType));
	}

	public Deferred signIn(String login, String password, String version, SignInListener responseListener)
	{
		String url = buildUrl("users/sign_in/");

		Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.POST);

		request.setUrl(url);
		request.setHeader(HttpRequestHeader.ContentType, "application/json");
		request.setHeader(HttpRequestHeader.Accept, "application/json");

		// Escaping keeps a quote in a password inside its JSON string.
		request.setContent(GameUtils.format("{ \"username\": \"{0}\", \"password\" : \"{1}\", \"client_version\" : \"{2}\" }", escapeJson(login), escapeJson(password), escapeJson(version)));

		// The default listener stores the session on the game's server connection and fires the
		// Deferred with a ResultStatus.
		if(responseListener == null) responseListener = new SignInListener();

		return send(request, responseListener);
	}

	/**
	 * Sync replies are read through the game's deserializer, which merges updated objects into its
	 * registry and removes deleted ones while parsing.
	 */
	public Deferred requestSync(String endpoint, String verb, Object... parameters)
	{
		return request(endpoint, SyncResponse.class, verb, parameters);
	}

	public String getServerUrl()
	{
		// The "server" setting overrides the built-in URL; the endpoint is appended directly after it.
		return BaseGame.getInstance().getSettings().getString("server", serverUrl);
	}

	public String buildUrl(String endpoint, Object... parameters)
	{
		StringBuffer url = new StringBuffer();

		url.append(getServerUrl());
		url.append(endpoint);

		if(parameters != null && parameters.length > 0)
		{
			url.append("?");
			url.append(buildQuery(parameters));
		}

		return url.toString();
	}

	public void setSession(Session session)
	{
		this.session = session;
	}

	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	/**
	 * Returns nothing; the caller's listener handles the response itself, on the network thread.
	 */
	public void sendRequest(String endpoint, String verb, Net.HttpResponseListener responseListener)
	{
		send(buildRequest(endpoint, verb, null), responseListener);
	}

	public Session getSession()
	{
		return session;
	}

	public static class ResultStatus
	{
		public boolean success;
		public String message;
	}

	public static class Session
	{
		public String auth_token;
		public String username;
	}

	/**
	 * Reports sign-in as a ResultStatus: success only for 201, with message holding the server's
	 * message field or the raw body.
	 */
	public static class SignInListener
			implements Net.HttpResponseListener, Runnable
	{
		protected ResultStatus status = new ResultStatus();

		@Override
		public void cancelled()
		{
			status.success = false;
			status.message = "Cancelled by user";

			Gdx.app.postRunnable(this);
		}

		@Override
		public void failed(Throwable t)
		{
			status.success = false;
			status.message = t.getMessage();

			Gdx.app.postRunnable(this);
		}

		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse)
		{
			status.success = false;

			status.message = httpResponse.getResultAsString();

			try
			{
				// On a 201 the body stays in message only when it lacks a message field, because
				// getString then throws and the catch keeps the raw text; run parses that text as
				// the session.
				JsonValue json = new JsonReader().parse(status.message);

				status.message = json.getString("message");
			}
			catch(Exception e)
			{
			}

			// A successful response carries the session token, so it is not logged
			if(httpResponse.getStatus().getStatusCode() != HttpStatus.SC_CREATED)
			{
				Log.info("SERVER RESPONSE:\n{0}", status.message);
			}

			// Only 201 Created counts as success; every other status fails, even 200.
			if(httpResponse.getStatus().getStatusCode() == HttpStatus.SC_CREATED)
			{
				status.success = true;
			}

			Gdx.app.postRunnable(this);
		}

		@Override
		public void run()
		{
			// Storing the session here means every request built afterwards carries the user and
			// token headers.
			if(status.success)
			{
				Session session =
						BaseGame.getInstance().getDeserializer().fromJson(
								userClass,
								status.message);

				BaseGame.getInstance().getServerConnection().setSession(session);
			}

			BaseGame.getInstance().getServerConnection().complete(this, status);
		}
	}
}
