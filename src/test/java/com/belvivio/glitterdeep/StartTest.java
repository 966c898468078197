package com.belvivio.glitterdeep;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.glitterdeep.ui.SplashScreen;
import com.belvivio.test.GameHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {

	@Test
	void launchConfigErrorIsShownAndRetriedThenPlayNowCreatesAnAccountAndOpensTheTown() throws Exception {
		try (GameHarness harness = new GameHarness(false)) {
			ConfirmScreen error = harness.awaitScreen(ConfirmScreen.class);
			harness.startServer();
			harness.click(harness.call(() -> error.getActor("buttonOK")));

			harness.await(() -> {
				Object top = harness.game.getScreenManager().getActiveScreen();
				return top instanceof SplashScreen && ((SplashScreen) top).getActor("playNow").isVisible();
			});
			SplashScreen splash = harness.awaitScreen(SplashScreen.class);
			harness.click(harness.call(() -> splash.getActor("playNow")));

			MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
			String username = harness.call(() -> harness.game.getSettings().getString("username"));
			assertNotNull(harness.server.getAccount(username));
			harness.await(() -> "100".equals(((Label) menu.getActor("goldText")).getText().toString()));
			assertEquals(harness.server.getAccount(username).player.getInt("id"),
					(int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).id));
			assertTrue(harness.call(() -> harness.game.getDownloadManager().getCachedFile("assets/hero.g3dj").exists()));
		}
	}
}
