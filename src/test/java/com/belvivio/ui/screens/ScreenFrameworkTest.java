package com.belvivio.ui.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.belvivio.BaseGame;
import com.belvivio.test.GameHarness;
import com.belvivio.ui.AnchoredWidgetGroup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScreenFrameworkTest {

	private static GameHarness harness;

	@BeforeAll
	static void startGame() throws Exception {
		harness = new GameHarness(true);
		harness.playNow();
	}

	@AfterAll
	static void stopGame() throws Exception {
		harness.close();
	}

	/** A layout screen that records the events it gets and answers back. */
	static class TestScreen extends Screen implements ScreenManager.BackHandler {
		final Array<String> events = new Array<>();
		int backs;

		TestScreen() {
			super(BaseGame.getInstance().getScreenManager(), BaseGame.getInstance().getSkin(),
					BaseGame.getInstance().resolveFile("ui/test_layout.xml"));
		}

		@Override
		public void fireEvent(String event) {
			super.fireEvent(event);
			events.add(event);
		}

		@Override
		public boolean handleBack() {
			backs++;
			return true;
		}
	}

	@Test
	void layoutPlacesNamedActorsAndAClickRunsItsEvent() throws Exception {
		TestScreen screen = harness.call(() -> {
			TestScreen s = new TestScreen();
			s.getScreenManager().pushScreen(s, true);
			return s;
		});
		harness.call(() -> {
			float width = screen.getViewportWidth();
			float height = screen.getViewportHeight();
			Actor wrapper = screen.getRawActor("main");
			assertTrue(wrapper instanceof AnchoredWidgetGroup);
			assertEquals(width / 2, wrapper.getX(), 0.5f);
			assertEquals(height / 2, wrapper.getY(), 0.5f);
			Table main = screen.getActor("main");
			assertEquals(-main.getWidth() / 2, main.getX(), 0.5f);

			Label version = screen.getActor("version");
			assertEquals(width - 20, screen.getRawActor("version").getX(), 0.5f);
			assertEquals(height - 20, screen.getRawActor("version").getY(), 0.5f);
			assertEquals(width - 20, version.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(version.getWidth(), 0)).x, 0.5f);

			Label template = screen.getActor("template");
			assertNull(template.getStage());
			assertNull(screen.getActor("missing"));
			return null;
		});

		harness.click(harness.call(() -> screen.getActor("ok")));
		harness.await(() -> !screen.getActor("title").isVisible());
		assertEquals("onShow,closed,onOK", harness.call(() -> screen.events.toString(",")));
	}

	@Test
	void theStackKeepsTheRightScreenOnTopAndRoutesInputAndBackToIt() throws Exception {
		ScreenManager manager = harness.call(() -> harness.game.getScreenManager());
		AbstractScreen town = harness.call(manager::getActiveScreen);
		TestScreen first = harness.call(TestScreen::new);
		TestScreen second = harness.call(TestScreen::new);
		TestScreen third = harness.call(TestScreen::new);
		harness.call(() -> {
			manager.pushScreen(first, true);
			manager.pushScreen(second, true);
			assertSame(second, manager.getActiveScreen());
			assertSame(second.stage, ((com.badlogic.gdx.InputMultiplexer) com.badlogic.gdx.Gdx.input.getInputProcessor()).getProcessors().first());

			manager.swapScreen(third, true);
			assertSame(third, manager.getActiveScreen());
			assertSame(third, manager.findScreen(TestScreen.class));
			return null;
		});
		harness.key(Input.Keys.BACKSPACE);
		assertEquals(1, (int) harness.call(() -> third.backs));
		assertEquals(0, (int) harness.call(() -> first.backs));

		harness.call(() -> {
			manager.popToScreen(town.getClass());
			assertSame(town, manager.getActiveScreen());
			assertNull(manager.findScreen(TestScreen.class));
			TestScreen bottom = new TestScreen();
			manager.pushScreen(bottom, true);
			manager.pushScreen(new TestScreen(), true);
			manager.popBelow(TestScreen.class);
			assertSame(bottom, manager.getActiveScreen());
			manager.popScreen();
			assertSame(town, manager.getActiveScreen());
			return null;
		});
	}
}
