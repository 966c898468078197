package com.belvivio.test;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.belvivio.glitterdeep.desktop.DesktopLauncher;
import com.belvivio.ui.screens.AbstractScreen;
import standin.GameServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The desktop game in a window (Xvfb in CI) against the stand-in server on 127.0.0.1, with ways to
 * run code on the render thread, wait for a state and click an actor through the game's input.
 * One per test class: each test class runs in its own JVM.
 */
public class GameHarness implements AutoCloseable {

	public final int port;
	public GameServer server;
	public DesktopLauncher.DesktopGame game;
	private Thread loop;

	/** Starts the stand-in server, then the game; with startServer false the server stays down. */
	public GameHarness(boolean startServer) throws Exception {
		// The OS picks a free port, which is released at once, so the server can be started on it
		// later, even after the game has launched.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		if (startServer) {
			startServer();
		}
		// Settings and downloads from earlier runs are removed so every harness starts as a new
		// install.
		deleteTree(new File("target/test-prefs"));
		deleteTree(new File("downloads"));
		launch();
	}

	/** Quits the game and starts it again, keeping its settings and the server. */
	public void restart() throws Exception {
		Gdx.app.exit();
		// The old loop thread must end before a new application replaces Gdx.app.
		loop.join(20000);
		launch();
	}

	private void launch() throws Exception {
		// The new application sets Gdx.app from its own thread. Waiting for the value to change
		// tells when the application exists.
		Object previous = Gdx.app;
		game = new DesktopLauncher.DesktopGame("http://127.0.0.1:" + port + "/");
		final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(600, 800);
		config.disableAudio(true);
		config.setPreferencesConfig("target/test-prefs", Files.FileType.Local);
		loop = new Thread(() -> new Lwjgl3Application(game, config), "game");
		// A daemon thread, so a game that never exits does not keep the JVM alive.
		loop.setDaemon(true);
		loop.start();
		while (Gdx.app == previous) {
			Thread.sleep(10);
		}
		await(() -> game.getScreenManager() != null && game.getScreenManager().getActiveScreen() != null);
	}

	public void startServer() throws Exception {
		server = new GameServer(port);
		server.start();
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		// Children are deleted first because File.delete fails on a non-empty directory. A failed
		// or missing delete is ignored.
		file.delete();
	}

	/** Runs the task on the render thread and returns its result. */
	public <T> T call(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			// Throwable is caught so a failed assertion inside the task reaches the caller through
			// get instead of escaping onto the render thread.
			try {
				result.complete(task.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// The 30 second limit turns a stalled render thread into a failure instead of a hang.
		return result.get(30, TimeUnit.SECONDS);
	}

	/** Waits, checking on the render thread, until the condition holds; fails after 30 seconds. */
	public void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Gdx.app can be null while an application starts or ends. A null condition result
			// counts as false.
			if (Gdx.app != null && Boolean.TRUE.equals(call(condition))) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out waiting for the game");
	}

	/** The screen on top once it is of that type. */
	public <T extends AbstractScreen> T awaitScreen(Class<T> type) throws Exception {
		await(() -> type.isInstance(game.getScreenManager().getActiveScreen()));
		return call(() -> type.cast(game.getScreenManager().getActiveScreen()));
	}

	/** A tap on the centre of the actor, sent through the game's input processors. */
	public void click(Actor actor) throws Exception {
		call(() -> {
			// The viewport is applied first, so the conversion to screen coordinates uses this
			// stage's screen size.
			actor.getStage().getViewport().apply();
			Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
			actor.getStage().stageToScreenCoordinates(point);
			Gdx.input.getInputProcessor().touchDown((int) point.x, (int) point.y, 0, 0);
			Gdx.input.getInputProcessor().touchUp((int) point.x, (int) point.y, 0, 0);
			return null;
		});
	}

	/**
	 * Waits for the town, tapping Play now (a new player) if the splash screen offers it, and
	 * closes the new player's starter offer, which opens once the town has shown.
	 */
	public void playNow() throws Exception {
		await(() -> {
			Object top = game.getScreenManager().getActiveScreen();
			// && binds tighter than ||, so the playNow visibility check applies only to the splash
			// screen.
			return top instanceof com.belvivio.glitterdeep.ui.MainMenuScreen || top instanceof com.belvivio.glitterdeep.ui.SplashScreen
					&& ((com.belvivio.ui.screens.Screen) top).getActor("playNow").isVisible();
		});
		if (call(() -> game.getScreenManager().getActiveScreen() instanceof com.belvivio.glitterdeep.ui.SplashScreen)) {
			click(call(() -> ((com.belvivio.ui.screens.Screen) game.getScreenManager().getActiveScreen()).getActor("playNow")));
		}
		com.belvivio.glitterdeep.ui.BundlePopupScreen offer = awaitScreen(com.belvivio.glitterdeep.ui.BundlePopupScreen.class);
		click(call(() -> offer.getActor("closeButton")));
		awaitScreen(com.belvivio.glitterdeep.ui.MainMenuScreen.class);
	}

	/** A tap on the screen point where the world point shows, through the game's input processors. */
	public void tapWorld(com.badlogic.gdx.math.Vector3 point) throws Exception {
		call(() -> {
			com.badlogic.gdx.math.Vector3 screen = com.belvivio.glitterdeep.core.World.getInstance().getCamera().project(point.cpy());
			int x = (int) screen.x;
			// Projected y counts up from the bottom, but touch input counts y from the top, so it
			// is flipped.
			int y = Gdx.graphics.getHeight() - (int) screen.y;
			Gdx.input.getInputProcessor().touchDown(x, y, 0, 0);
			Gdx.input.getInputProcessor().touchUp(x, y, 0, 0);
			return null;
		});
	}

	/** Sends a key press through the game's input processors. */
	public void key(int keycode) throws Exception {
		call(() -> {
			Gdx.input.getInputProcessor().keyDown(keycode);
			Gdx.input.getInputProcessor().keyUp(keycode);
			return null;
		});
	}

	@Override
	public void close() throws Exception {
		if (Gdx.app != null) {
			Gdx.app.exit();
		}
		loop.join(20000);
		if (server != null) {
			server.stop();
		}
	}
}
