/*
 * Runs the screen framework inside the live desktop game, which reaches the town once for the
 * whole class. TestScreen loads ui/test_layout.xml and records the events it fires and the back
 * presses it gets. The tests check how anchors place actors, how screens stack and which one
 * receives input and back, and that descriptor fields edited at runtime reach the live actors once
 * applied. Other tests cover widget icons, a skin built from an atlas, and the camera controller
 * after a drag. Several tests pop their screen at the end so that the town stays underneath.
 */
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
		/**
		 * Each event is recorded after the framework has handled it, in the order fired.
		 */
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
			// Returning true consumes the back press, so only the screen that handled it counts
			// it.
			return true;
		}
	}

	@Test
	void layoutPlacesNamedActorsAndAClickRunsItsEvent() throws Exception {
		TestScreen screen = harness.call(() -> {
			TestScreen s = new TestScreen();
			// The screen is built and pushed on the render thread, which owns the stage and the
			// screen stack.
			s.getScreenManager().pushScreen(s, true);
			return s;
		});
		harness.call(() -> {
			float width = screen.getViewportWidth();
			float height = screen.getViewportHeight();
			// getRawActor gives the AnchoredWidgetGroup wrapper, while getActor gives the actor
			// inside it. For a 600-wide viewport, the centred wrapper sits at x 300 and the table
			// inside it sits at minus half its width.
			Actor wrapper = screen.getRawActor("main");
			assertTrue(wrapper instanceof AnchoredWidgetGroup);
			assertEquals(width / 2, wrapper.getX(), 0.5f);
			assertEquals(height / 2, wrapper.getY(), 0.5f);
			Table main = screen.getActor("main");
			assertEquals(-main.getWidth() / 2, main.getX(), 0.5f);

			Label version = screen.getActor("version");
			// The version wrapper is anchored 20 units in from the top right corner, and the
			// label's right edge lands on that point.
			assertEquals(width - 20, screen.getRawActor("version").getX(), 0.5f);
			assertEquals(height - 20, screen.getRawActor("version").getY(), 0.5f);
			assertEquals(width - 20, version.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(version.getWidth(), 0)).x, 0.5f);

			Label template = screen.getActor("template");
			// The template actor is built without being added to the stage, and a name the layout
			// does not contain gives null.
			assertNull(template.getStage());
			assertNull(screen.getActor("missing"));
			return null;
		});

		harness.click(harness.call(() -> screen.getActor("ok")));
		// Hiding the title comes from the ok click, so waiting for it lets the events that follow
		// the click be recorded before they are checked.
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
			// The top screen's stage comes first in the multiplexer, so it is the first to get
			// input.
			assertSame(second.stage, ((com.badlogic.gdx.InputMultiplexer) com.badlogic.gdx.Gdx.input.getInputProcessor()).getProcessors().first());

			// The swap replaces second with third, and first stays underneath.
			manager.swapScreen(third, true);
			assertSame(third, manager.getActiveScreen());
			assertSame(third, manager.findScreen(TestScreen.class));
			return null;
		});
		// BACKSPACE is handled as back and reaches only the top screen, so third counts one press
		// and first counts none.
		harness.key(Input.Keys.BACKSPACE);
		assertEquals(1, (int) harness.call(() -> third.backs));
		assertEquals(0, (int) harness.call(() -> first.backs));

		harness.call(() -> {
			// Popping to the town's class removes first and third, so no TestScreen remains on the
			// stack.
			manager.popToScreen(town.getClass());
			assertSame(town, manager.getActiveScreen());
			assertNull(manager.findScreen(TestScreen.class));
			TestScreen bottom = new TestScreen();
			manager.pushScreen(bottom, true);
			manager.pushScreen(new TestScreen(), true);
			// With two TestScreens stacked above the town, popBelow leaves the lower one on top,
			// and one more pop returns to the town.
			manager.popBelow(TestScreen.class);
			assertSame(bottom, manager.getActiveScreen());
			manager.popScreen();
			assertSame(town, manager.getActiveScreen());
			return null;
		});
	}

	private static TestScreen pushTestScreen() throws Exception {
		TestScreen screen = harness.call(() -> {
			TestScreen s = new TestScreen();
			s.getScreenManager().pushScreen(s, true);
			return s;
		});
		// The pause gives the pushed screen some render frames before the test goes on.
		Thread.sleep(100);
		return screen;
	}

	@Test
	void editedClickEventsStillFireFromTheirButtons() throws Exception {
		TestScreen screen = pushTestScreen();
		String[] names = {"ok", "plain", "picture"};
		harness.call(() -> {
			((com.belvivio.ui.screens.actors.TextButtonDescriptor) screen.getActorDescriptor("ok")).clickEvent = "okEdited";
			((com.belvivio.ui.screens.actors.ButtonDescriptor) screen.getActorDescriptor("plain")).clickEvent = "plainEdited";
			((com.belvivio.ui.screens.actors.ImageButtonDescriptor) screen.getActorDescriptor("picture")).clickEvent = "pictureEdited";
			// apply with a field name pushes that edited descriptor field to the live actor. This
			// covers the text button, button and image button descriptors.
			for (String name : names) {
				screen.getActorDescriptor(name).apply(screen, "clickEvent");
			}
			return null;
		});
		for (String name : names) {
			harness.click(harness.call(() -> screen.getActor(name)));
		}
		// onShow comes first, then one edited event per click in click order, which shows that the
		// edited names replaced the old ones.
		assertEquals("onShow,okEdited,plainEdited,pictureEdited", harness.call(() -> screen.events.toString(",")));
		harness.call(() -> screen.getScreenManager().popScreen());
	}

	@Test
	void anActorAnchoredAgainIsBackOnScreenAndResizedItself() throws Exception {
		TestScreen screen = pushTestScreen();
		Label version = harness.call(() -> screen.getActor("version"));
		harness.call(() -> {
			com.belvivio.ui.screens.actors.ActorDescriptor descriptor = screen.getActorDescriptor("version");
			// The anchor is moved to bottomLeft and then back to topRight. The label must end on
			// the screen's stage, with the width from the new size, and its right edge back at
			// width minus 20.
			descriptor._anchor = AnchoredWidgetGroup.Anchor.bottomLeft;
			descriptor.apply(screen, "_anchor");
			descriptor._anchor = AnchoredWidgetGroup.Anchor.topRight;
			descriptor.apply(screen, "_anchor");
			descriptor._size = new DenormalizedSizeVector(200, 60);
			descriptor.apply(screen, "_size");
			return null;
		});
		Thread.sleep(100);
		harness.call(() -> {
			assertSame(screen.stage, version.getStage());
			assertEquals(200, version.getWidth(), 0.5f);
			assertEquals(screen.getViewportWidth() - 20, version.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(version.getWidth(), 0)).x, 0.5f);
			return screen.getScreenManager().popScreen();
		});
	}

	@Test
	void tableEditsReachTheLiveTable() throws Exception {
		TestScreen screen = pushTestScreen();
		harness.call(() -> {
			com.belvivio.ui.screens.actors.TableDescriptor main = (com.belvivio.ui.screens.actors.TableDescriptor) screen.getActorDescriptor("main");
			Table table = screen.getActor("main");
			// This is the first cell of the first row of the main table descriptor.
			com.belvivio.ui.screens.actors.TableDescriptor.Cell title = (com.belvivio.ui.screens.actors.TableDescriptor.Cell) main.getChildren()[0].getChildren()[0];
			title.fill = com.belvivio.ui.screens.actors.TableDescriptor.Cell.FillDirection.both;
			// Fill is set to both and then to horizontal, so fillY must drop back to 0.
			title.apply(screen, "fill");
			title.fill = com.belvivio.ui.screens.actors.TableDescriptor.Cell.FillDirection.horizontal;
			title.apply(screen, "fill");
			assertEquals(0, table.getCells().first().getFillY(), 0);
			// Expand is set to both and then to none, so expandX must drop back to 0.
			title.expand = com.belvivio.ui.screens.actors.TableDescriptor.Cell.FillDirection.both;
			title.apply(screen, "expand");
			title.expand = com.belvivio.ui.screens.actors.TableDescriptor.Cell.FillDirection.none;
			title.apply(screen, "expand");
			assertEquals(0, (int) table.getCells().first().getExpandX());

			// A cell appended to the first row goes into that row, and its edits lay the table out.
			com.belvivio.ui.screens.actors.TableDescriptor.Cell added = new com.belvivio.ui.screens.actors.TableDescriptor.Cell();
			// Index -1 appends the cell, and it must land in row 0 of the live table.
			main.getChildren()[0].addChild(screen, added, -1);
			assertEquals(0, table.getCells().get(1).getRow());
			float height = table.getPrefHeight();
			// A top padding of 300 has to raise the table's preferred height, which shows the
			// table was laid out again.
			added.padTop = 300;
			added.apply(screen, "padTop");
			assertTrue(table.getPrefHeight() > height);

			// Reflection reads WidgetGroup's private fillParent field, because the test needs to
			// see that it was cleared again after being set.
			java.lang.reflect.Field fillParent = com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup.class.getDeclaredField("fillParent");
			fillParent.setAccessible(true);
			main.fillParent = true;
			main.apply(screen, "fillParent");
			main.fillParent = false;
			main.apply(screen, "fillParent");
			assertFalse(fillParent.getBoolean(table));
			return screen.getScreenManager().popScreen();
		});
	}

	@Test
	void anAddActionListenerWhoseActionWasRemovedDoesNothing() throws Exception {
		TestScreen screen = pushTestScreen();
		harness.call(() -> {
			com.belvivio.ui.screens.events.AddActionEventListener listener = new com.belvivio.ui.screens.events.AddActionEventListener();
			// The listener parsed here holds one hide action on title; once that action is
			// removed, running it leaves title visible, and writing it out still works with no
			// children.
			listener.read(new com.badlogic.gdx.utils.XmlReader().parse("<addAction actor=\"title\"><hide/></addAction>"));
			listener.removeChild(screen, listener.getChildren()[0]);
			listener.run(screen);
			assertTrue(screen.getActor("title").isVisible());
			listener.write(new com.badlogic.gdx.utils.XmlWriter(new java.io.StringWriter()));
			return screen.getScreenManager().popScreen();
		});
	}

	@Test
	void widgetsDrawAndRestoreTheirIconsAndASkinFindsItsAtlasRegions() throws Exception {
		com.belvivio.ui.DSGSkin skin = harness.call(() -> harness.game.getSkin());
		harness.call(() -> {
			// Without a row length every heart is drawn in one row.
			com.belvivio.glitterdeep.ui.HealthBar hearts = new com.belvivio.glitterdeep.ui.HealthBar(10, skin, "default");
			hearts.setSize(300, 40);
			// The hearts are drawn with the active screen's batch, between begin and end.
			com.badlogic.gdx.graphics.g2d.Batch batch = harness.game.getScreenManager().getActiveScreen().stage.getBatch();
			batch.begin();
			hearts.draw(batch, 1);
			batch.end();

			// A skin built from the icons atlas must find the "gold" region by name.
			com.belvivio.ui.DSGSkin atlasSkin = new com.belvivio.ui.DSGSkin(new com.badlogic.gdx.graphics.g2d.TextureAtlas(harness.game.resolveFile("ui/icons.atlas")));
			assertNotNull(atlasSkin.findRegion("gold"));
			atlasSkin.dispose();
			return null;
		});

		// Armor broken by a hit shows its own icon again once it returns.
		com.belvivio.glitterdeep.ui.StatBar stats = harness.call(() -> new com.belvivio.glitterdeep.ui.StatBar(3, 10, 10, 2, 0, skin, "default"));
		com.badlogic.gdx.scenes.scene2d.ui.Image armor = harness.call(() -> ((com.belvivio.glitterdeep.ui.StatBar.StatSegment) stats.getChildren().first()).getIconImage());
		com.belvivio.glitterdeep.ui.StatBar.StatBarStyle style = harness.call(() -> skin.get("default", com.belvivio.glitterdeep.ui.StatBar.StatBarStyle.class));
		// A hit of 8 breaks the armor, and the wait lets the animation switch the icon to
		// brokenArmor.
		harness.call(() -> stats.animateDamage(8));
		harness.await(() -> armor.getDrawable() == style.brokenArmor);
		harness.call(() -> {
			// Setting health with armor again must put the normal armor icon back right away.
			stats.setHealthWithArmor(13);
			assertSame(style.armor, armor.getDrawable());
			return null;
		});
	}

	@Test
	void aTapAfterADragDoesNotFlingTheCameraAgain() throws Exception {
		harness.call(() -> {
			// A 600 by 800 camera with a 60 degree field of view, placed at (0, 10, 10) and
			// looking at the origin over the ground plane y = 0.
			com.badlogic.gdx.graphics.PerspectiveCamera camera = new com.badlogic.gdx.graphics.PerspectiveCamera(60, 600, 800);
			camera.position.set(0, 10, 10);
			camera.lookAt(0, 0, 0);
			camera.update();
			com.belvivio.ui.RaycastPlaneCameraController controller = new com.belvivio.ui.RaycastPlaneCameraController(camera,
					new com.badlogic.gdx.math.Plane(com.badlogic.gdx.math.Vector3.Y, 0));
			// A 40 pixel downward drag followed by a release starts a fling, and 200 steps of 0.05
			// s, 10 s in all, let it settle.
			controller.touchDown(300, 400, 0, 0);
			controller.touchDragged(300, 420, 0);
			controller.touchDragged(300, 440, 0);
			controller.touchUp(300, 440, 0, 0);
			for (int i = 0; i < 200; i++) {
				controller.update(0.05f);
			}
			com.badlogic.gdx.math.Vector3 settled = camera.position.cpy();
			assertNotEquals(0, settled.z - 10, 0.01f);
			// A tap without any drag, followed by one update, must leave z where the fling
			// stopped.
			controller.touchDown(300, 400, 0, 0);
			controller.touchUp(300, 400, 0, 0);
			controller.update(0.05f);
			assertEquals(settled.z, camera.position.z, 0.0001f);
			return null;
		});
	}
}
