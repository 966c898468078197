package com.belvivio.glitterdeep;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.ui.DungeonSelectionScreen;
import com.belvivio.glitterdeep.ui.GameHudScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.test.GameHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DungeonTest {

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

	/** Where an entity's bounds centre is in the world. */
	static Vector3 centre(Entity entity) {
		return entity.getTransform().getTranslation(new Vector3()).add(entity.getBounds().center);
	}

	/** The entities at the root of the current world. */
	@SuppressWarnings("unchecked")
	static com.badlogic.gdx.utils.Array<Entity> entities() throws Exception {
		java.lang.reflect.Field field = World.class.getDeclaredField("entities");
		field.setAccessible(true);
		return (com.badlogic.gdx.utils.Array<Entity>) field.get(World.getInstance());
	}

	static Entity building(String id) throws Exception {
		for (Entity entity : entities()) {
			if (entity instanceof MainMenuScreen.Building && id.equals(((MainMenuScreen.Building) entity).getBuildingId())) {
				return entity;
			}
		}
		return null;
	}

	@Test
	void enterTheMineAndStartADungeon() throws Exception {
		harness.await(() -> World.getInstance() != null && building("Building_MineEntrance") != null);
		Thread.sleep(3000);
		harness.tapWorld(harness.call(() -> centre(building("Building_MineEntrance"))));
		DungeonSelectionScreen selection = harness.awaitScreen(DungeonSelectionScreen.class);
		harness.await(() -> ((Table) selection.getActor("dungeonList")).getChildren().size > 0);
		Actor first = harness.call(() -> ((Group) ((Table) selection.getActor("dungeonList")).getChildren().first()).getChildren().first());
		harness.click(first);
		GameHudScreen hud = harness.awaitScreen(GameHudScreen.class);
		Thread.sleep(3000);
		System.out.println("DEBUG " + harness.call(() -> {
			World w = World.getInstance();
			return w + " cam " + w.getCamera().position + " dir " + w.getCamera().direction + " entities " + entities().size + " " + entities();
		}));
	}
}
