/*
 * Plays the options screen and the account flows the way a player does. It clicks actors by name
 * and waits for each screen to become active, then checks settings, the saved preferences file and
 * the accounts that harness.server holds. The tests share one game, server and account. @Order
 * runs them in sequence, and each one continues from the state the one before left, which is
 * usually the main menu that openOptions waits for. Test 4 switches to a new account, and test 5
 * signs the platform out and in around that account.
 */
package com.belvivio.glitterdeep;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.glitterdeep.ui.OptionsScreen;
import com.belvivio.glitterdeep.ui.RateUsScreen;
import com.belvivio.glitterdeep.ui.SplashScreen;
import com.belvivio.glitterdeep.ui.SupportScreen;
import com.belvivio.glitterdeep.ui.SwitchAccountScreen;
import com.belvivio.net.SyncResponse;
import com.belvivio.test.GameHarness;
import com.belvivio.ui.screens.Screen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountAndOptionsTest {

	private static GameHarness harness;

	@BeforeAll
	static void start() throws Exception {
		harness = new GameHarness(true);
		harness.playNow();
	}

	@AfterAll
	static void stop() throws Exception {
		harness.close();
	}

	/**
	 * Waits for the main menu, presses its options button and returns the options screen once it
	 * is active. Callers must be on the main menu or on their way back to it.
	 */
	private static OptionsScreen openOptions() throws Exception {
		MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
		harness.click(harness.call(() -> menu.getActor("optionsButton")));
		return harness.awaitScreen(OptionsScreen.class);
	}

	private static void click(Screen screen, String actor) throws Exception {
		harness.click(harness.call(() -> screen.getActor(actor)));
	}

	private static String setting(String key) throws Exception {
		return harness.call(() -> harness.game.getSettings().getString(key));
	}

	@Test
	@Order(1)
	void volumesTurnedOffAreKept() throws Exception {
		OptionsScreen options = openOptions();
		click(options, "musicToggle");
		click(options, "soundToggle");
		// The toggles are checked straight away in the preferences file under target/test-prefs,
		// with no separate save step. Each volume is stored as the text 0.0, which is how
		// Float.toString writes 0f.
		FileHandle saved = new FileHandle("target/test-prefs/com.belvivio.glitterdeep.settings");
		String text = saved.readString();
		assertTrue(text.contains("\"musicvolume\">0.0<"), text);
		assertTrue(text.contains("\"soundvolume\">0.0<"), text);
		click(options, "okButton");
		// A freshly opened options screen must show both toggles as off, taken from the stored
		// zero volumes.
		OptionsScreen reopened = openOptions();
		assertEquals("Music: off", harness.call(() -> ((com.badlogic.gdx.scenes.scene2d.ui.TextButton) reopened.getActor("musicToggle")).getText().toString()));
		assertEquals("Sound: off", harness.call(() -> ((com.badlogic.gdx.scenes.scene2d.ui.TextButton) reopened.getActor("soundToggle")).getText().toString()));
		click(reopened, "okButton");
	}

	@Test
	@Order(1)
	void aTrackStillFadingInFadesOutForTheNextOne() throws Exception {
		harness.call(() -> {
			com.belvivio.audio.MusicDefinition definition = new com.belvivio.audio.MusicDefinition("music/town.mp3");
			// With keepPlayingAtZero off, the track is expected to stop once it has faded out
			// completely.
			definition.keepPlayingAtZero = false;
			com.belvivio.audio.MusicTrack first = new com.belvivio.audio.MusicTrack(definition, 1);
			first.start();
			first.fadeIn();
			// The fade-out starts half a second into the fade-in. The loop then advances 20 × 0.5
			// = 10 seconds for the fade-out to finish.
			first.advance(0.5f);
			first.fadeOut();
			for (int i = 0; i < 20; i++) {
				first.advance(0.5f);
			}
			assertFalse(first.isPlaying());
			first.stop();
			return null;
		});
	}

	@Test
	@Order(2)
	void aSupportTicketNeedsAnEmailAndGetsANumber() throws Exception {
		OptionsScreen options = openOptions();
		click(options, "feedbackButton");
		SupportScreen support = harness.awaitScreen(SupportScreen.class);
		harness.call(() -> {
			((TextField) support.getActor("body")).setText("The goblin is too strong.");
			return null;
		});
		// A short sleep lets the screen react to the body text. Send must still be disabled,
		// because there is no email yet.
		Thread.sleep(200);
		assertTrue(harness.call(() -> ((Button) support.getActor("send")).isDisabled()));
		harness.call(() -> {
			((TextField) support.getActor("email")).setText("player@example.org");
			return null;
		});
		// Polls until the email is accepted and send becomes enabled, instead of relying on a
		// fixed delay.
		harness.await(() -> !((Button) support.getActor("send")).isDisabled());
		click(support, "send");
		ConfirmScreen submitted = harness.awaitScreen(ConfirmScreen.class);
		// The server must hold exactly one ticket, with the typed email and the current username
		// in its custom fields.
		assertEquals(1, harness.server.tickets.size());
		assertEquals("player@example.org", harness.server.tickets.get(0).getString("email"));
		assertEquals(setting("username"), harness.server.tickets.get(0).get("custom_fields").getString("username"));
		click(submitted, "buttonOK");
		click(harness.awaitScreen(OptionsScreen.class), "okButton");
	}

	@Test
	@Order(3)
	void theRateUsPromptFollowsTheServerAndRecordsTheAnswer() throws Exception {
		harness.awaitScreen(MainMenuScreen.class);
		// Feeds the game's deserializer a sync payload containing a RateUsRequest. Closing the
		// options screen then brings up the confirm prompt that leads to the rate-us screen.
		harness.call(() -> harness.game.getDeserializer().fromJson(SyncResponse.class,
				"{\"deleted_objects\":[],\"updated_objects\":[{\"class\":\"RateUsRequest\"}]}"));
		OptionsScreen options = openOptions();
		click(options, "okButton");
		ConfirmScreen enjoying = harness.awaitScreen(ConfirmScreen.class);
		click(enjoying, "buttonOK");
		RateUsScreen rateUs = harness.awaitScreen(RateUsScreen.class);
		String username = setting("username");
		// The address that getPlatformInfo returns must answer an HTTP request with status 200.
		HttpResponse<String> storePage = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(harness.game.getPlatformInfo())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, storePage.statusCode());
		click(rateUs, "neverButton");
		// The never button must reach the server and set rateUsDeclined on this account.
		harness.await(() -> Boolean.TRUE.equals(harness.server.getAccount(username).rateUsDeclined));
		harness.awaitScreen(MainMenuScreen.class);
	}

	@Test
	@Order(4)
	void anotherAccountCanBeSwitchedTo() throws Exception {
		// Creates a second account directly over HTTP on the harness port. Its username is read
		// from the JSON reply.
		HttpResponse<String> created = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + harness.port + "/player/new_account"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("password=secret123")).build(), HttpResponse.BodyHandlers.ofString());
		String other = new com.badlogic.gdx.utils.JsonReader().parse(created.body()).getString("username");

		OptionsScreen options = openOptions();
		click(options, "switchAccountButton");
		SwitchAccountScreen switchAccount = harness.awaitScreen(SwitchAccountScreen.class);
		click(switchAccount, "switchButton");
		harness.call(() -> {
			((TextField) switchAccount.getActor("username")).setText(other);
			((TextField) switchAccount.getActor("password")).setText("secret123");
			return null;
		});
		click(switchAccount, "loginButton");
		click(harness.awaitScreen(ConfirmScreen.class), "buttonOK");
		MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
		assertEquals(other, setting("username"));
		// After the switch, the Player object the deserializer holds must carry the new account's
		// server id.
		assertEquals(harness.server.getAccount(other).player.getInt("id"),
				(int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).id));
	}

	@Test
	@Order(5)
	void thePlatformKeepsTheAccountItIsLinkedTo() throws Exception {
		// The first platform press signs out. It lands on the splash screen with no username
		// stored, and playNow then signs back into an account.
		click(openOptions(), "loginPlatform");
		SplashScreen splash = harness.awaitScreen(SplashScreen.class);
		assertNull(setting("username"));
		harness.playNow();
		String account = setting("username");

		// The platform, signed out above, with no saved game takes the player's account.
		harness.call(() -> {
			com.badlogic.gdx.Gdx.app.getPreferences("standin.platform").clear();
			return null;
		});
		OptionsScreen options = openOptions();
		click(options, "loginPlatform");
		// The label changes to "Log out" once the platform is linked, and the username stays the
		// account played just before.
		harness.await(() -> "Log out".equals(((Label) options.getActor("loginPlatformText")).getText().toString()));
		assertEquals(account, setting("username"));
		click(options, "okButton");

		// The third press signs out again. Signing in from the splash screen must bring back the
		// same linked account.
		click(openOptions(), "loginPlatform");
		harness.await(() -> splash.getActor("loginPlatform").isVisible());
		click(splash, "loginPlatform");
		harness.awaitScreen(MainMenuScreen.class);
		assertEquals(account, setting("username"));
	}
}
