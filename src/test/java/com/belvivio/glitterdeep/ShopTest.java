package com.belvivio.glitterdeep;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.glitterdeep.ui.RewardsScreen;
import com.belvivio.glitterdeep.ui.ShopScreen;
import com.belvivio.test.GameHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ShopTest {

	private static GameHarness harness;

	@BeforeAll
	static void start() throws Exception {
		harness = new GameHarness(true);
		harness.playNow();
		MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
		harness.await(() -> !menu.getActor("offers").isVisible());
	}

	@AfterAll
	static void stop() throws Exception {
		harness.close();
	}

	@SuppressWarnings("unchecked")
	private static Vector3 building(String id) throws Exception {
		java.lang.reflect.Field field = World.class.getDeclaredField("entities");
		field.setAccessible(true);
		for (Entity entity : (Array<Entity>) field.get(World.getInstance())) {
			if (entity instanceof MainMenuScreen.Building && id.equals(((MainMenuScreen.Building) entity).getBuildingId())) {
				return entity.getTransform().getTranslation(new Vector3()).add(entity.getBounds().center);
			}
		}
		return null;
	}

	/** The purchase button of the shop's bundle card in that place. */
	private static Actor buyButton(ShopScreen shop, int card) {
		Group row = (Group) ((Group) shop.getActor("bundleRoot")).getChildren().get(1);
		return ((Group) row.getChildren().get(card)).findActor("bundleButton");
	}

	@Test
	void bundlesAreBoughtWithGoldAndRealMoneyIsAnsweredUnpaid() throws Exception {
		harness.tapWorld(harness.call(() -> building("Building_Shop")));
		ShopScreen shop = harness.awaitScreen(ShopScreen.class);
		String username = harness.call(() -> harness.game.getSettings().getString("username"));

		harness.click(harness.call(() -> buyButton(shop, 0)));
		ConfirmScreen confirm = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> confirm.getActor("buttonOK")));
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		assertEquals(50, harness.server.getAccount(username).player.getInt("gold"));
		assertEquals(25, harness.server.getAccount(username).player.getInt("gems"));
		assertEquals(50, (int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).gold));
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		harness.awaitScreen(ShopScreen.class);

		for (int attempt = 0; attempt < 2; attempt++) {
			harness.click(harness.call(() -> buyButton(shop, 2)));
			ConfirmScreen unpaid = harness.awaitScreen(ConfirmScreen.class);
			assertTrue(harness.call(() -> ((com.badlogic.gdx.scenes.scene2d.ui.Label) unpaid.getActor("message")).getText().toString()).contains("Not paid"));
			harness.click(harness.call(() -> unpaid.getActor("buttonOK")));
			harness.awaitScreen(ShopScreen.class);
		}
		assertEquals(25, harness.server.getAccount(username).player.getInt("gems"));
	}
}
