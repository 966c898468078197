/*
 * Exercises console commands end to end. The console is opened with a synthetic three-finger drag,
 * and each command is typed into its text field and sent with its button. The answer is read as
 * the lines added to the screen's private lines array. Effects are then checked in the game's
 * deserialized objects, its settings, the dungeon scene and the server's account records. The
 * tests run in @Order sequence and share state: test 2 starts on the console that test 1 left
 * open, test 3's reset leaves the splash screen, and test 4 plays again from there.
 */
package com.belvivio.glitterdeep;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.ui.ConsoleScreen;
import com.belvivio.glitterdeep.ui.GameHudScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.glitterdeep.ui.RewardsScreen;
import com.belvivio.test.GameHarness;
import standin.GameServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** The debug console, opened as an admin player opens it and typed into as a tester types. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleTest {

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
	 * Searches depth first: each child is tested, then searched into before the next sibling.
	 * Returns the first actor of the type, or null when there is none.
	 */
	private static <T extends Actor> T find(Group group, Class<T> type) {
		for (Actor actor : group.getChildren()) {
			if (type.isInstance(actor)) {
				return type.cast(actor);
			}
			if (actor instanceof Group) {
				T found = find((Group) actor, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Three fingers down and a drag, as on a phone, open the console or close it. */
	private static void gesture(boolean open) throws Exception {
		harness.call(() -> {
			// The gesture is only sent when the console's state differs from the requested one, so
			// open() on an already open console does not close it.
			if (open != harness.game.getScreenManager().getActiveScreen() instanceof ConsoleScreen) {
				// Fingers 0 to 2 go down at x 300, 340 and 380, y 560. Finger 0 is dragged 50 down
				// to y 610, and then all three are lifted there.
				for (int finger = 0; finger < 3; finger++) {
					Gdx.input.getInputProcessor().touchDown(300 + finger * 40, 560, finger, 0);
				}
				Gdx.input.getInputProcessor().touchDragged(300, 610, 0);
				for (int finger = 0; finger < 3; finger++) {
					Gdx.input.getInputProcessor().touchUp(300 + finger * 40, 610, finger, 0);
				}
			}
			return null;
		});
	}

	private static ConsoleScreen open() throws Exception {
		gesture(true);
		return harness.awaitScreen(ConsoleScreen.class);
	}

	private static void close() throws Exception {
		gesture(false);
		harness.await(() -> !(harness.game.getScreenManager().getActiveScreen() instanceof ConsoleScreen));
	}

	/** Types the command, presses Enter and returns the console's answer. */
	private static String type(ConsoleScreen console, String command) throws Exception {
		// Lines are counted before the command is sent, so only lines added after this point form
		// the answer.
		int before = harness.call(() -> lines(console).size);
		harness.call(() -> {
			find(console.stage.getRoot(), TextField.class).setText(command);
			return null;
		});
		// The first TextButton found in the console's stage is taken as the one that submits the
		// command.
		harness.click(harness.call(() -> find(console.stage.getRoot(), TextButton.class)));
		harness.await(() -> lines(console).size > before);
		// The await ends at the first new line. The sleep then gives answers spanning several
		// lines time to finish before they are read.
		Thread.sleep(100);
		return harness.call(() -> {
			com.badlogic.gdx.utils.Array<String> lines = lines(console);
			StringBuilder answer = new StringBuilder();
			for (int i = before; i < lines.size; i++) {
				answer.append(lines.get(i)).append('\n');
			}
			return answer.toString();
		});
	}

	@SuppressWarnings("unchecked")
	private static com.badlogic.gdx.utils.Array<String> lines(ConsoleScreen console) throws Exception {
		// The lines array is private, so reflection reads it; renaming that field breaks every
		// test here.
		java.lang.reflect.Field field = ConsoleScreen.class.getDeclaredField("lines");
		field.setAccessible(true);
		return (com.badlogic.gdx.utils.Array<String>) field.get(console);
	}

	@Test
	@Order(1)
	void theConsoleOpensForAnAdminAndAnswersHelpAndMistakes() throws Exception {
		ConsoleScreen console = open();
		String help = type(console, "help");
		for (String command : new String[] {"assets", "config", "gold", "item", "jump", "kill", "spawn", "win", "lose", "vegas", "use"}) {
			assertTrue(help.contains(command), command + " missing from " + help);
		}
		assertTrue(type(console, "teleport").contains("Unknown Command"));
		// Item without arguments must answer with text that mentions item but not Unknown, unlike
		// the unknown teleport command above.
		String missing = type(console, "item");
		assertTrue(missing.contains("item"), missing);
		assertFalse(missing.contains("Unknown"));

		// The overlays draw over the screens for a few frames, then go off again.
		type(console, "fps");
		type(console, "profile");
		// The sleep lets the fps and profile overlays stay on for some frames before the second
		// toggle, which must report false.
		Thread.sleep(300);
		assertTrue(type(console, "fps").contains("false"));
		assertTrue(type(console, "profile").contains("false"));
	}

	@Test
	@Order(2)
	void currenciesItemsAndSettingsChange() throws Exception {
		// Continues on the console that test 1 left open.
		ConsoleScreen console = harness.awaitScreen(ConsoleScreen.class);
		type(console, "gold 500");
		assertEquals(500, (int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).gold));
		assertTrue(type(console, "item elixir 2").contains("Elixir"));
		assertTrue(type(console, "inventory").contains("Elixir"));
		type(console, "config musicvolume 0.5");
		// The config command writes through to the settings, so getFloat returns 0.5 and not its
		// default of 1.
		assertEquals(0.5f, harness.call(() -> harness.game.getSettings().getFloat("musicvolume", 1f)));

		// Popping the console returns to the main menu, whose gold label must show the 500 set
		// above.
		harness.call(() -> harness.game.getScreenManager().popScreen());
		MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
		assertEquals("500", harness.call(() -> ((Label) menu.getActor("goldText")).getText().toString()));
	}

	@Test
	@Order(3)
	void resetInTheTownStartsTheAccountOver() throws Exception {
		// The server account is fetched before the reset, and its records are checked afterwards.
		GameServer.Account account = harness.server.getAccount(harness.call(() -> harness.game.getSettings().getString("username")));
		harness.awaitScreen(MainMenuScreen.class);
		type(open(), "reset");
		harness.awaitScreen(com.belvivio.glitterdeep.ui.SplashScreen.class);
		// After another second the splash screen must still be the active screen.
		Thread.sleep(1000);
		assertTrue(harness.call(() -> harness.game.getScreenManager().getActiveScreen() instanceof com.belvivio.glitterdeep.ui.SplashScreen));
		// Reset must leave 100 gold, one character and no elixir items on the server account.
		assertEquals(100, account.player.getInt("gold"));
		assertEquals(1, account.characters.size());
		assertFalse(account.items.values().stream().anyMatch(item -> "elixir".equals(item.getString("symbol", null))));
	}

	@Test
	@Order(4)
	void dungeonCheatsPlayTheirActions() throws Exception {
		// Plays again because the reset left the game on the splash screen.
		harness.playNow();
		ConsoleScreen console = open();
		// Entity names are drawn once each model has loaded.
		assertTrue(type(console, "render debug_entities").contains("enabled"));
		type(console, "dungeon 101");
		harness.awaitScreen(GameHudScreen.class);
		// Dungeon 101 is expected to open a BoardScene holding exactly one NPC.
		harness.await(() -> World.getInstance() instanceof BoardScene && ((BoardScene) World.getInstance()).getDungeon().npcs.size == 1);

		console = open();
		type(console, "spawn goblin 0 0");
		harness.await(() -> ((BoardScene) World.getInstance()).getDungeon().npcs.size == 2);
		// The spawned goblin is expected second in the NPC list, after the dungeon's own NPC.
		int spawned = harness.call(() -> ((BoardScene) World.getInstance()).getDungeon().npcs.get(1).id);

		console = open();
		type(console, "kill " + spawned);
		// After the kill, the console is closed explicitly before waiting for the NPC count to
		// fall back to 1.
		close();
		harness.await(() -> ((BoardScene) World.getInstance()).getDungeon().npcs.size == 1);

		console = open();
		type(console, "jump 2 2");
		harness.await(() -> ((BoardScene) World.getInstance()).getDungeon().getPC().y == 2);

		console = open();
		type(console, "win");
		harness.awaitScreen(RewardsScreen.class);
		// Winning must show the rewards screen and set the account's current_dungeon_id to 0 on
		// the server.
		assertEquals(0, harness.server.getAccount(harness.call(() -> harness.game.getSettings().getString("username")))
				.player.getInt("current_dungeon_id"));
	}
}
