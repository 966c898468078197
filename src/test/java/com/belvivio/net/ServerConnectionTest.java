package com.belvivio.net;

import com.belvivio.glitterdeep.net.Item;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.test.GameHarness;
import com.belvivio.util.async.Deferred;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/** The game's ApiClient and DownloadManager against a fixture server whose answers each test sets. */
class ServerConnectionTest {

	private static GameHarness harness;
	private static HttpServer fixture;
	/**
	 * Keys are request paths without their leading slash; each value holds an Integer status and a
	 * String body, and every path the game requests from the fixture needs an entry.
	 */
	private static final Map<String, Object[]> answers = new HashMap<>();

	@BeforeAll
	static void start() throws Exception {
		harness = new GameHarness(true);
		// The game signs in and loads the town first, so its own requests do not reach the fixture.
		harness.playNow();
		// Port 0 lets the system choose a free port, which is read back below to build the server
		// URL.
		fixture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fixture.createContext("/", exchange -> {
			Object[] answer = answers.get(exchange.getRequestURI().getPath().substring(1));
			// The Content-Length is the UTF-8 byte count, which can differ from the string's
			// character count.
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders((Integer) answer[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The town asks for its tournament and leaderboard when it shows, which may reach the fixture.
		answers.put("tournament/list", new Object[] {200, "{\"deleted_objects\":[],\"updated_objects\":[]}"});
		answers.put("tournament/leaderboard", new Object[] {200, "{\"class\":\"Leaderboard\",\"entries\":[]}"});
		fixture.start();
		harness.call(() -> {
			harness.game.getSettings().putString("server", "http://127.0.0.1:" + fixture.getAddress().getPort() + "/");
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		harness.close();
		fixture.stop(0);
	}

	/** Sends the request on the render thread and waits for its result there. */
	private static Object result(java.util.concurrent.Callable<Deferred> request) throws Exception {
		AtomicReference<Object> result = new AtomicReference<>();
		harness.call(() -> {
			request.call().addCallback((value, args) -> {
				// A null result is stored as the string "null" so that a null reference can still
				// mean "not answered yet"; this is why the tests compare against "null".
				result.set(value == null ? "null" : value);
				// Returning the value unchanged passes it on to any callback added after this one.
				return value;
			});
			return null;
		});
		harness.await(() -> result.get() != null);
		return result.get();
	}

	@Test
	void syncUpdatesInPlaceDeletesAndAppends() throws Exception {
		// The first sync creates Item 501 and Player 77, and the player's items refer to 501 by id
		// alone.
		answers.put("first", new Object[] {200, "{\"deleted_objects\":[],\"updated_objects\":["
				+ "{\"class\":\"Item\",\"id\":501,\"name\":\"Rope\",\"icon\":\"x\",\"quantity\":1},"
				+ "{\"class\":\"Player\",\"id\":77,\"gold\":10,\"items\":[{\"id\":501}],\"characters\":[],\"offers\":[],\"entitlements\":[],\"seen_tips\":[]}]}"});
		// The second sync deletes Item 501, changes only the player's gold, creates Item 502 and
		// appends it to the player's items with an AddToRefArray entry.
		answers.put("second", new Object[] {200, "{\"deleted_objects\":[{\"class_name\":\"Item\",\"id\":501}],\"updated_objects\":["
				+ "{\"class\":\"Player\",\"id\":77,\"gold\":555},"
				+ "{\"class\":\"Item\",\"id\":502,\"name\":\"Torch\",\"icon\":\"y\",\"quantity\":2},"
				+ "{\"class\":\"AddToRefArray\",\"owner\":{\"class_name\":\"Player\",\"id\":77},\"array\":\"items\",\"value\":{\"class_name\":\"Item\",\"id\":502}}]}"});
		ApiClient api = harness.call(() -> harness.game.getServerConnection());
		ServerStateDeserializer objects = harness.call(() -> harness.game.getDeserializer());

		assertTrue(result(() -> api.requestSync("first", "POST", "id", 77)) instanceof SyncResponse);
		Player player = harness.call(() -> objects.findById(Player.class, 77));
		assertEquals(10, player.gold);
		assertTrue(result(() -> api.requestSync("second", "GET")) instanceof SyncResponse);
		harness.call(() -> {
			// assertSame shows that an update is merged into the existing Player object rather
			// than replacing it. items ends with one entry because 501 was removed and 502
			// appended.
			assertSame(player, objects.findById(Player.class, 77));
			assertEquals(555, player.gold);
			assertNull(objects.findById(Item.class, 501));
			assertEquals(1, player.items.size);
			assertEquals("Torch", player.items.get(0).name);
			return null;
		});
	}

	@Test
	void errorsAreValuesAndSignInNeeds201() throws Exception {
		answers.put("expired", new Object[] {401, "{}"});
		answers.put("broken", new Object[] {500, "{\"message\":\"It broke\"}"});
		answers.put("users/sign_in/", new Object[] {200, "{\"username\":\"u\",\"auth_token\":\"t\"}"});
		ApiClient api = harness.call(() -> harness.game.getServerConnection());

		// A 401 response arrives as an AuthExpiredException value instead of being thrown.
		assertTrue(result(() -> api.requestSync("expired", "GET")) instanceof ApiClient.AuthExpiredException);
		Object broken = result(() -> api.requestSync("broken", "GET"));
		// For a 500 response, the body's message field becomes the message of the returned
		// exception.
		assertEquals("It broke", ((RuntimeException) broken).getMessage());
		// A 200 answer to sign-in counts as a failure; only the 201 answer below succeeds and
		// stores the auth token in the session.
		assertFalse(((ApiClient.ResultStatus) result(() -> api.signIn("u", "p", "1", null))).success);
		answers.put("users/sign_in/", new Object[] {201, "{\"username\":\"u\",\"auth_token\":\"t\"}"});
		assertTrue(((ApiClient.ResultStatus) result(() -> api.signIn("u", "p", "1", null))).success);
		assertEquals("t", harness.call(() -> api.getSession().auth_token));
	}

	@Test
	void aDownloadIsCachedAndResolvedFromTheCache() throws Exception {
		answers.put("fixture/note.txt", new Object[] {200, "downloaded text"});
		DownloadManager downloads = harness.call(() -> harness.game.getDownloadManager());
		// The first request for version "3" downloads the file and gives TRUE. Asking again for
		// the same version gives null (recorded as "null") because the cached copy is used.
		assertEquals(Boolean.TRUE, result(() -> downloads.requestFile("fixture/note.txt", "3")));
		assertEquals("downloaded text", harness.call(() -> harness.game.resolveFile("fixture/note.txt").readString()));
		assertEquals("null", result(() -> downloads.requestFile("fixture/note.txt", "3")));
		// The next start reads the cache's manifest back.
		DownloadManager nextStart = harness.call(() -> new DownloadManager(harness.game.getServerConnection()));
		assertEquals("null", result(() -> nextStart.requestFile("fixture/note.txt", "3")));
		// A newer version is downloaded again.
		answers.put("fixture/note.txt", new Object[] {200, "newer text"});
		// Version "4" differs from the cached "3", so the file is fetched again and its cached
		// copy is replaced.
		assertEquals(Boolean.TRUE, result(() -> downloads.requestFile("fixture/note.txt", "4")));
		assertEquals("newer text", harness.call(() -> harness.game.resolveFile("fixture/note.txt").readString()));
	}

	@Test
	void aFailedCampaignListClosesTheListAndAnyErrorGetsItsDialog() throws Exception {
		// The 500 answer makes the dungeon selection screen's campaign list request fail, which
		// should bring up an error dialog carrying the message.
		answers.put("campaign/list", new Object[] {500, "{\"message\":\"No campaigns\"}"});
		harness.call(() -> {
			com.belvivio.ui.screens.ScreenManager manager = harness.game.getScreenManager();
			manager.pushScreen(new com.belvivio.glitterdeep.ui.DungeonSelectionScreen(1, manager, harness.game.getSkin()), true);
			return null;
		});
		com.belvivio.glitterdeep.ui.ConfirmScreen error = harness.awaitScreen(com.belvivio.glitterdeep.ui.ConfirmScreen.class);
		assertEquals("No campaigns", harness.call(() -> ((com.badlogic.gdx.scenes.scene2d.ui.Label) error.getActor("message")).getText().toString()));
		harness.click(harness.call(() -> error.getActor("buttonOK")));
		harness.awaitScreen(com.belvivio.glitterdeep.ui.MainMenuScreen.class);
		// The pause and second check make sure the main menu is still on top a moment later, and
		// that nothing else was pushed after the dialog closed.
		Thread.sleep(300);
		assertTrue(harness.call(() -> harness.game.getScreenManager().getActiveScreen() instanceof com.belvivio.glitterdeep.ui.MainMenuScreen));

		// An error without a message still gets its dialog.
		harness.call(() -> com.belvivio.glitterdeep.ui.ConfirmScreen.showError(new NullPointerException()));
		com.belvivio.glitterdeep.ui.ConfirmScreen unnamed = harness.awaitScreen(com.belvivio.glitterdeep.ui.ConfirmScreen.class);
		assertEquals("java.lang.NullPointerException", harness.call(() -> ((com.badlogic.gdx.scenes.scene2d.ui.Label) unnamed.getActor("message")).getText().toString()));
		harness.click(harness.call(() -> unnamed.getActor("buttonOK")));
		harness.awaitScreen(com.belvivio.glitterdeep.ui.MainMenuScreen.class);
	}
}
