package com.belvivio.glitterdeep;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.test.GameHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {

	@Test
	void launchConfigErrorIsRetriedThenThePlatformSignsInANewAccountThatTheNextStartKeeps() throws Exception {
		// Passing false keeps the server down, so the launch request fails and a ConfirmScreen is
		// what appears first.
		try (GameHarness harness = new GameHarness(false)) {
			ConfirmScreen error = harness.awaitScreen(ConfirmScreen.class);
			harness.startServer();
			// The server has to be up before the OK click, because the click starts the retry.
			harness.click(harness.call(() -> error.getActor("buttonOK")));

			MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
			String username = harness.call(() -> harness.game.getSettings().getString("username"));
			assertNotNull(harness.server.getAccount(username));
			// The gold label is filled in after the menu shows, so it is polled until it reads 100
			// instead of being read once.
			harness.await(() -> "100".equals(((Label) menu.getActor("goldText")).getText().toString()));
			assertEquals(harness.server.getAccount(username).player.getInt("id"),
					(int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).id));
			assertTrue(harness.call(() -> harness.game.getDownloadManager().getCachedFile("assets/hero.g3dj").exists()));

			harness.restart();
			harness.awaitScreen(MainMenuScreen.class);
			assertEquals(username, harness.call(() -> harness.game.getSettings().getString("username")));
			assertEquals(harness.server.getAccount(username).player.getInt("id"),
					(int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).id));
		}
	}
}
