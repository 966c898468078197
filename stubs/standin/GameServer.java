package standin;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game server, which does not exist here: a small HTTP server on 127.0.0.1 that
 * keeps one in-memory world per run, built from world.json and the requests it gets, and answers
 * the client's endpoints with JSON in the client's protocol (class tags, {"id":N} references,
 * sync bodies). Files under files/ are served by path for the client's download cache.
 * Start it with: java standin.GameServer [port]
 */
public class GameServer {

	/** A request's parameters and the account that sent it. */
	static class Request {
		final Map<String, List<String>> params = new HashMap<>();
		String body;
		Account account;

		String get(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		int getInt(String name) {
			return Integer.parseInt(get(name));
		}
	}

	/** An HTTP status and body. */
	static class Response {
		final int status;
		final byte[] body;

		Response(int status, String body) {
			this.status = status;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}

		Response(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}
	}

	/** One player's account and the objects the server keeps for it. */
	public static class Account {
		public String username;
		String password;
		String token;
		public JsonValue player;
		public final Map<Integer, JsonValue> characters = new HashMap<>();
		public final Map<Integer, JsonValue> items = new HashMap<>();
		public final DungeonRules.State dungeons = new DungeonRules.State();
		/** The player's answer to the rate-us prompt: null before one, else whether it was declined. */
		public Boolean rateUsDeclined;
		long lastRefillMillis = System.currentTimeMillis();
		/** When the account got its offers; each offer's expires_in counts down from then. */
		long offersMillis;
	}

	interface Handler {
		Response handle(Request request);
	}

	private final HttpServer http;
	private final JsonValue world;
	final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Handler> handlers = new HashMap<>();
	private final Map<String, Handler> publicHandlers = new HashMap<>();
	/** The helpdesk stand-in's tickets, numbered from 1. */
	public final List<JsonValue> tickets = new ArrayList<>();
	private int nextId = 1;

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("Stand-in game server on http://127.0.0.1:" + server.getPort() + "/");
	}

	public GameServer(int port) throws IOException {
		world = new JsonReader().parse(resource("world.json"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);

		publicHandlers.put("config/launch_config", this::launchConfig);
		publicHandlers.put("player/new_account", this::newAccount);
		publicHandlers.put("users/sign_in/", this::signIn);
		handlers.put("player/refresh_energy", this::refreshEnergy);
		handlers.put("player/tip_seen", this::tipSeen);
		handlers.put("player/rate_us_response", this::rateUsResponse);
		publicHandlers.put("helpdesk/tickets", this::helpdeskTicket);
		DungeonRules dungeons = new DungeonRules(this, world);
		dungeons.register(handlers);
		new Cheats(this, dungeons, world).register(handlers);
		new Shops(this, world).register(handlers);
	}

	int nextId() {
		return nextId++;
	}

	/** Takes the cost from the player's currency; false when there is not enough. */
	boolean pay(Account account, JsonValue cost) {
		applyEnergyRefill(account);
		String currency = cost.getString("currency");
		int amount = cost.getInt("amount");
		int balance = account.player.getInt(currency);
		if (balance < amount) {
			return false;
		}
		if ("energy".equals(currency) && balance >= account.player.getInt("max_energy")) {
			account.lastRefillMillis = System.currentTimeMillis();
		}
		put(account.player, currency, balance - amount);
		return true;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** The account of that username, for tests that look at the server's side. */
	public synchronized Account getAccount(String username) {
		return accounts.get(username);
	}

	private static InputStream resource(String name) {
		return GameServer.class.getResourceAsStream("/standin/" + name);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			response = dispatch(exchange);
		} catch (RuntimeException e) {
			e.printStackTrace();
			response = error(500, String.valueOf(e));
		}
		boolean page = exchange.getRequestURI().getPath().equals("/store");
		exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "application/json");
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.body);
		}
	}

	private synchronized Response dispatch(HttpExchange exchange) throws IOException {
		String endpoint = exchange.getRequestURI().getPath().substring(1);
		Request request = new Request();
		request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseQuery(request.body, request.params);
		}
		System.out.println("stand-in server: " + exchange.getRequestMethod() + " " + endpoint);

		if (endpoint.matches("item/\\d+/use")) {
			request.params.put("id", new ArrayList<>(List.of(endpoint.split("/")[1])));
			endpoint = "item/use";
		}
		Handler handler = publicHandlers.get(endpoint);
		if (handler != null) {
			return handler.handle(request);
		}
		handler = handlers.get(endpoint);
		if (handler != null) {
			request.account = authenticate(exchange);
			if (request.account == null) {
				return error(401, "Not signed in.");
			}
			return handler.handle(request);
		}
		InputStream file = resource("files/" + endpoint);
		if (file != null) {
			return new Response(200, file.readAllBytes());
		}
		return error(404, "Unknown endpoint: " + endpoint);
	}

	private Account authenticate(HttpExchange exchange) {
		Account account = accounts.get(exchange.getRequestHeaders().getFirst("X-API-USER"));
		String token = exchange.getRequestHeaders().getFirst("X-API-TOKEN");
		return account != null && account.token.equals(token) ? account : null;
	}

	private static void parseQuery(String query, Map<String, List<String>> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int split = pair.indexOf('=');
			String key = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8);
			String value = split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	//----- JSON helpers -----//

	static Response json(int status, JsonValue value) {
		return new Response(status, value.toJson(JsonWriter.OutputType.json));
	}

	static Response error(int status, String message) {
		return json(status, object("message", message));
	}

	/** An object from name, value pairs; values are JsonValues, strings, numbers, booleans or null. */
	static JsonValue object(Object... pairs) {
		JsonValue result = new JsonValue(JsonValue.ValueType.object);
		for (int i = 0; i < pairs.length; i += 2) {
			put(result, (String) pairs[i], pairs[i + 1]);
		}
		return result;
	}

	static JsonValue array(Iterable<?> values) {
		JsonValue result = new JsonValue(JsonValue.ValueType.array);
		for (Object value : values) {
			result.addChild(value(value));
		}
		return result;
	}

	static JsonValue value(Object value) {
		if (value instanceof JsonValue) {
			return (JsonValue) value;
		} else if (value == null) {
			return new JsonValue(JsonValue.ValueType.nullValue);
		} else if (value instanceof String) {
			return new JsonValue((String) value);
		} else if (value instanceof Boolean) {
			return new JsonValue((Boolean) value);
		} else if (value instanceof Integer || value instanceof Long) {
			return new JsonValue(((Number) value).longValue());
		}
		return new JsonValue(((Number) value).doubleValue());
	}

	/** Sets a field, replacing any earlier value of that name. */
	static void put(JsonValue object, String name, Object value) {
		object.remove(name);
		object.addChild(name, value(value));
	}

	static JsonValue copy(JsonValue value) {
		if (value.isNull()) {
			return new JsonValue(JsonValue.ValueType.nullValue);
		}
		return new JsonReader().parse(value.toJson(JsonWriter.OutputType.json));
	}

	static JsonValue sync(List<JsonValue> updated, List<JsonValue> deleted) {
		return object("deleted_objects", array(deleted), "updated_objects", array(updated));
	}

	static JsonValue tagged(String tag, JsonValue object) {
		JsonValue result = object("class", tag);
		for (JsonValue child = object.child; child != null; child = child.next) {
			put(result, child.name, copy(child));
		}
		return result;
	}

	//----- Endpoints -----//

	private Response launchConfig(Request request) {
		String version = request.get("client_version");
		if (version == null || compareVersions(version, world.getString("min_client_version")) < 0) {
			return error(400, "BAD_VERSION");
		}
		return json(200, copy(world.get("config")));
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private Response newAccount(Request request) {
		String password = request.get("password");
		if (password == null || password.length() < 6) {
			return error(400, "A password of at least six characters is required.");
		}
		Account account = new Account();
		account.username = "player_" + nextId++;
		account.password = password;
		startOver(account);
		accounts.put(account.username, account);
		return json(200, object("username", account.username,
				"deleted_objects", new JsonValue(JsonValue.ValueType.array),
				"updated_objects", new JsonValue(JsonValue.ValueType.array)));
	}

	/** Gives the account what a new account starts with: player, characters, items and offers. */
	void startOver(Account account) {
		int playerId = account.player == null ? nextId++ : account.player.getInt("id");
		account.player = copy(world.get("player"));
		put(account.player, "id", playerId);
		put(account.player, "name", account.username);
		account.characters.clear();
		account.items.clear();
		JsonValue characters = new JsonValue(JsonValue.ValueType.array);
		for (JsonValue template = world.get("characters").child; template != null; template = template.next) {
			JsonValue character = copy(template);
			int id = nextId++;
			put(character, "id", id);
			account.characters.put(id, character);
			characters.addChild(object("id", id));
		}
		put(account.player, "characters", characters);
		put(account.player, "selected_character_id", characters.child.getInt("id"));
		JsonValue items = new JsonValue(JsonValue.ValueType.array);
		for (JsonValue template = world.get("items").child; template != null; template = template.next) {
			if (template.getInt("quantity") == 0) {
				continue;
			}
			JsonValue item = copy(template);
			int id = nextId++;
			put(item, "id", id);
			account.items.put(id, item);
			items.addChild(object("id", id));
		}
		put(account.player, "items", items);
		JsonValue offers = new JsonValue(JsonValue.ValueType.array);
		for (JsonValue template = world.get("offers").child; template != null; template = template.next) {
			JsonValue offer = copy(template);
			put(offer, "id", nextId++);
			offer.get("bundle").remove("grants");
			offers.addChild(offer);
		}
		put(account.player, "offers", offers);
		account.offersMillis = System.currentTimeMillis();
	}

	private Response signIn(Request request) {
		JsonValue body = new JsonReader().parse(request.body);
		Account account = accounts.get(body.getString("username", ""));
		if (account == null || !account.password.equals(body.getString("password", null))) {
			return error(401, "Wrong username or password.");
		}
		account.token = UUID.randomUUID().toString();
		return json(201, object("username", account.username, "auth_token", account.token, "player", fullPlayer(account)));
	}

	/** The player with its characters and items in full, as sign-in delivers it. */
	private JsonValue fullPlayer(Account account) {
		JsonValue player = playerState(account);
		put(player, "characters", array(account.characters.values()));
		put(player, "items", array(account.items.values()));
		return player;
	}

	/** The player object with its energy timing worked out for now. */
	JsonValue playerState(Account account) {
		applyEnergyRefill(account);
		JsonValue player = copy(account.player);
		int energy = player.getInt("energy");
		int max = player.getInt("max_energy");
		float refill = player.getFloat("energy_refill_seconds");
		float sinceRefill = (System.currentTimeMillis() - account.lastRefillMillis) / 1000f;
		boolean full = energy >= max;
		put(player, "next_energy_refill_amount", full ? 0 : 1);
		put(player, "next_energy_refill_time", full ? 0 : Math.max(0, refill - sinceRefill));
		put(player, "full_energy_time", full ? 0 : Math.max(0, (max - energy) * refill - sinceRefill));
		// An offer is sent with the time it has left, and no longer once bought or out of time.
		List<JsonValue> offers = new ArrayList<>();
		for (JsonValue offer = player.get("offers").child; offer != null; offer = offer.next) {
			long left = offer.getInt("expires_in") - (System.currentTimeMillis() - account.offersMillis) / 1000;
			if (left > 0 && offer.getInt("purchase_count") == 0) {
				put(offer, "expires_in", left);
				offers.add(copy(offer));
			}
		}
		put(player, "offers", array(offers));
		return player;
	}

	/** Adds one energy for every refill period that has passed, up to the maximum. */
	private void applyEnergyRefill(Account account) {
		JsonValue player = account.player;
		long periodMillis = (long) (player.getFloat("energy_refill_seconds") * 1000);
		long now = System.currentTimeMillis();
		int energy = player.getInt("energy");
		int max = player.getInt("max_energy");
		if (energy >= max) {
			account.lastRefillMillis = now;
			return;
		}
		int refills = (int) ((now - account.lastRefillMillis) / periodMillis);
		if (refills > 0) {
			put(player, "energy", Math.min(max, energy + refills));
			account.lastRefillMillis += refills * periodMillis;
		}
	}

	Response syncPlayer(Account account) {
		List<JsonValue> updated = new ArrayList<>();
		updated.add(tagged("Player", playerState(account)));
		return json(200, sync(updated, new ArrayList<>()));
	}

	private Response refreshEnergy(Request request) {
		return syncPlayer(request.account);
	}

	private Response tipSeen(Request request) {
		String tip = request.get("tip_id");
		JsonValue seen = request.account.player.get("seen_tips");
		boolean known = false;
		for (JsonValue value = seen.child; value != null; value = value.next) {
			known |= value.asString().equals(tip);
		}
		if (!known) {
			seen.addChild(new JsonValue(tip));
		}
		return json(200, sync(new ArrayList<>(), new ArrayList<>()));
	}

	private Response rateUsResponse(Request request) {
		request.account.rateUsDeclined = Boolean.parseBoolean(request.get("cancel"));
		return json(200, sync(new ArrayList<>(), new ArrayList<>()));
	}

	/**
	 * Stand-in for the helpdesk, which cannot be had here: it files the ticket and answers with
	 * its number. A ticket needs an e-mail address and a subject.
	 */
	private Response helpdeskTicket(Request request) {
		JsonValue ticket = new JsonReader().parse(request.body);
		if (ticket.getString("email", "").isEmpty() || ticket.getString("subject", "").isEmpty()) {
			return error(400, "A ticket needs an e-mail address and a subject.");
		}
		tickets.add(ticket);
		return json(201, object("id", tickets.size(), "subject", ticket.getString("subject")));
	}
}
