/*
 * Drives the game client through GameHarness against a local game server, taking one new account
 * through its first dungeon. It picks the dungeon at the mine entrance, places and rotates tiles,
 * moves the hero, fights and sees the tip, drinks a potion, takes the exit and its rewards,
 * restarts in mid-fight and forces a finish. The tests run in @Order sequence and share the
 * harness and the static hud, each starting from the screen and board the previous one left.
 * Client state is read inside harness.call and harness.await lambdas, server state through
 * account(), and every board action first waits in awaitPlacement.
 */
package com.belvivio.glitterdeep;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Direction;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.RotatableTile;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Dungeon;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.glitterdeep.ui.DungeonSelectionScreen;
import com.belvivio.glitterdeep.ui.GameHudScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.glitterdeep.ui.RewardsScreen;
import com.belvivio.glitterdeep.ui.TipScreen;
import com.belvivio.test.GameHarness;
import standin.GameServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A new player plays the first dungeon of the stand-in server's campaign (world.json): the start
 * is at (2,0), a goblin waits in the room at (2,3) and the exit is at (2,5).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DungeonTest {

	/**
	 * Built once in start and kept for the whole class; its server field holds the accounts the
	 * assertions read.
	 */
	private static GameHarness harness;
	/**
	 * The hud of the dungeon now in play; reassigned whenever a new GameHudScreen comes up,
	 * because awaitPlacement keeps waiting while any other screen is active.
	 */
	private static GameHudScreen hud;

	@BeforeAll
	static void start() throws Exception {
		harness = new GameHarness(true);
		harness.playNow();
	}

	@AfterAll
	static void stop() throws Exception {
		harness.close();
	}

	private static GameServer.Account account() throws Exception {
		return harness.server.getAccount(harness.call(() -> harness.game.getSettings().getString("username")));
	}

	/** The dungeon being played; on the render thread only. */
	private static Dungeon dungeon() {
		// The cast throws ClassCastException unless the current world is a BoardScene, so this
		// works only once a dungeon board is loaded.
		return ((BoardScene) World.getInstance()).getDungeon();
	}

	private static Vector3 centre(Entity entity) {
		// Adds the bounds' local centre to the transform's translation without applying rotation
		// or scale; every world tap in this class aims at this point.
		return entity.getTransform().getTranslation(new Vector3()).add(entity.getBounds().center);
	}

	/** Waits until the player may act again on the board. */
	private static void awaitPlacement() throws Exception {
		// Polls until the hud is the active screen, the board's overlay is a PlacementState, the
		// hand holds at least one tile view and that state's private requestPending flag, read by
		// reflection, is false.
		harness.await(() -> {
			Object state = ((BoardScene) World.getInstance()).currentOverlay();
			if (harness.game.getScreenManager().getActiveScreen() != hud
					|| !(state instanceof com.belvivio.glitterdeep.state.PlacementState) || hud.getHandViews().size == 0) {
				return false;
			}
			java.lang.reflect.Field pending = state.getClass().getDeclaredField("requestPending");
			pending.setAccessible(true);
			return !pending.getBoolean(state);
		});
	}

	private static void tapSquare(int x, int y) throws Exception {
		// The square entity's position is worked out inside harness.call, then tapWorld taps that
		// world point.
		harness.tapWorld(harness.call(() -> centre(dungeon().board.getSquare(x, y).getEntity())));
	}

	/** Places a hand tile open to the north and south on the square. */
	private static void placeStraight(int x, int y) throws Exception {
		awaitPlacement();
		// Finds the first hand tile with both a north and a south exit and yields its tile index,
		// or -1 when no tile has both.
		int slot = harness.call(() -> {
			Array<RotatableTile> hand = hud.getHandViews();
			for (int i = 0; i < hand.size; i++) {
				if (hand.get(i).getTile().hasExit(Direction.NORTH) && hand.get(i).getTile().hasExit(Direction.SOUTH)) {
					return hand.get(i).getTileIndex();
				}
			}
			return -1;
		});
		// Tile buttons are named from one, so tile index 0 is clicked as tile_1.
		harness.click(harness.call(() -> hud.getActor("tile_" + (slot + 1))));
		tapSquare(x, y);
		harness.await(() -> hud.getActor("confirmButtons").isVisible());
		harness.click(harness.call(() -> hud.getActor("confirmButton")));
		// Confirming alone does not finish the placement; this waits until the board square
		// reports its tile.
		harness.await(() -> dungeon().board.getSquare(x, y).hasTile());
	}

	private static void moveTo(int x, int y) throws Exception {
		awaitPlacement();
		tapSquare(x, y);
		// The tap only asks to move; this waits until the hero's board coordinates equal the
		// target.
		harness.await(() -> dungeon().getPC().x == x && dungeon().getPC().y == y);
	}

	@Test
	@Order(1)
	void theMineListsTheCampaignAndStartsTheFirstDungeon() throws Exception {
		// Waits for a world holding more than one entity before searching it for the mine
		// entrance.
		harness.await(() -> World.getInstance() != null && entities().size > 1);
		Thread.sleep(2600);
		harness.tapWorld(harness.call(() -> {
			for (Entity entity : entities()) {
				if (entity instanceof MainMenuScreen.Building && "Building_MineEntrance".equals(((MainMenuScreen.Building) entity).getBuildingId())) {
					return centre(entity);
				}
			}
			return null;
		}));
		DungeonSelectionScreen selection = harness.awaitScreen(DungeonSelectionScreen.class);
		// The list fills after the screen appears; in its first child group, button 0 must be
		// enabled and button 1 disabled for a new account.
		harness.await(() -> ((Table) selection.getActor("dungeonList")).getChildren().size > 0);
		Group group = harness.call(() -> (Group) ((Table) selection.getActor("dungeonList")).getChildren().first());
		Button first = harness.call(() -> (Button) group.getChildren().get(0));
		assertFalse(harness.call(first::isDisabled));
		assertTrue(harness.call(() -> ((Button) group.getChildren().get(1)).isDisabled()));

		harness.click(first);
		hud = harness.awaitScreen(GameHudScreen.class);
		// Waits for the board to accept tiles before the checks that read it.
		awaitPlacement();
		// The shipped settings leave the board's shadows on.
		harness.await(() -> World.getInstance().getLevel().getEnvironment().shadowMap != null);
		// The stat bar's cell sizes it, so armour, health and damage each get a third.
		assertEquals(300f, harness.call(() -> hud.getActor("playerStats").getWidth()));
		assertEquals(9, account().player.getInt("energy"));
		assertEquals(account().player.getInt("current_dungeon_id"), (int) harness.call(() -> dungeon().id));
	}

	@SuppressWarnings("unchecked")
	private static Array<Entity> entities() throws Exception {
		// World keeps its entities in a private field, read here by reflection; the unchecked cast
		// assumes an Array of Entity.
		java.lang.reflect.Field field = World.class.getDeclaredField("entities");
		field.setAccessible(true);
		return (Array<Entity>) field.get(World.getInstance());
	}

	@Test
	@Order(2)
	void aTileIsPlacedAndRotatedAndTheHeroMoves() throws Exception {
		awaitPlacement();
		harness.click(harness.call(() -> hud.getActor("tile_1")));
		// The first tap with a hand tile selected puts it on the square and shows the confirm
		// buttons; a second tap on the same square turns it, seen as a change in the hand view's
		// rotation index.
		tapSquare(2, 2);
		harness.await(() -> hud.getActor("confirmButtons").isVisible());
		int before = harness.call(() -> hud.getHandViews().get(0).getTileRotation().getIndex());
		tapSquare(2, 2);
		harness.await(() -> hud.getHandViews().get(0).getTileRotation().getIndex() != before);
		int rotation = harness.call(() -> hud.getHandViews().get(0).getTileRotation().getIndex());
		harness.click(harness.call(() -> hud.getActor("confirmButton")));
		harness.await(() -> dungeon().board.getSquare(2, 2).hasTile());
		// The server's saved board is a flat squares array; for square (2,2) the test reads index
		// 2 * 5 + 2 = 12 and expects the rotation the client confirmed.
		JsonValue square = account().dungeons.dungeon.get("board").get("squares").get(2 * 5 + 2);
		assertEquals(rotation, square.getInt("rotation"));
		harness.await(() -> dungeon().board.getSquare(2, 2).getRotation().getIndex() == rotation);

		// The hero's stat bar, placed by its model's tag, follows the hero to the next square.
		Vector3 bar = harness.call(() -> {
			Vector3 position = new Vector3();
			// The bar's position is recorded at (2,2) so the wait after the move can compare
			// against it.
			dungeon().getPC().getToken().setStatBarTag("tag_anchor");
			dungeon().getPC().getToken().getStatBarPosition(World.getInstance(), position);
			return position;
		});
		placeStraight(2, 1);
		moveTo(2, 1);
		// The server's character record, keyed by the client's pc_id, must give the hero a y of 1.
		JsonValue pc = account().characters.get(harness.call(() -> dungeon().pc_id));
		assertEquals(1, pc.getInt("y"));
		harness.await(() -> {
			Vector3 position = new Vector3();
			dungeon().getPC().getToken().getStatBarPosition(World.getInstance(), position);
			// The bar must end up more than 0.5 world units from where it was at (2,2).
			return position.dst(bar) > 0.5f;
		});
		harness.call(() -> { dungeon().getPC().getToken().setStatBarTag(null); return null; });

		// A tile model entry with a texture alone has no model to build.
		harness.call(() -> {
			com.belvivio.glitterdeep.net.Tile tile = new com.belvivio.glitterdeep.net.Tile();
			com.belvivio.glitterdeep.net.Tile.TileModel decal = new com.belvivio.glitterdeep.net.Tile.TileModel();
			decal.texture = "textures/target.png";
			tile.models.put("decal", decal);
			RotatableTile view = new RotatableTile(0, tile);
			view.createModels((BoardScene) World.getInstance());
			view.dispose();
			return null;
		});
	}

	@Test
	@Order(3)
	void aFightIsFoughtToItsEndAndItsTipShowsOnce() throws Exception {
		// The hero is at (2,1) after the previous test, so it steps back onto (2,2) before tapping
		// the goblin room.
		moveTo(2, 2);
		awaitPlacement();
		tapSquare(2, 3);
		harness.await(() -> dungeon().combat != null);
		TipScreen tip = harness.awaitScreen(TipScreen.class);
		// The tip's middle panel must lie horizontally within the stage: left edge at or past 0,
		// right edge at or before the stage width.
		assertTrue(harness.call(() -> {
			Actor panel = tip.getActor("middle");
			float x = panel.localToStageCoordinates(new com.badlogic.gdx.math.Vector2()).x;
			return x >= 0 && x + panel.getWidth() <= panel.getStage().getWidth();
		}));
		// By the time the tip is up the fight has already ended: no combat, no NPCs left and one
		// reward on the board.
		assertNull(harness.call(() -> dungeon().combat));
		assertEquals(0, harness.call(() -> dungeon().npcs.size));
		assertEquals(1, harness.call(() -> dungeon().rewards.size));
		// Taps the tip to close it; the server then records it, checked by waiting for exactly one
		// entry in seen_tips.
		harness.call(() -> tip.tap(0, 0, 1, 0));
		GameServer.Account account = account();
		harness.await(() -> account.player.get("seen_tips").size == 1);
		assertEquals("treasure_chest", account().player.get("seen_tips").getString(0));
	}

	@Test
	@Order(4)
	void aPotionHeals() throws Exception {
		awaitPlacement();
		int health = account().characters.get(harness.call(() -> dungeon().pc_id)).getInt("current_health");
		// The hero must be below 20 health after the fight, so the potion has something to heal.
		assertTrue(health < 20);
		harness.click(harness.call(() -> hud.getActor("shopButton")));
		// The hud's shop button uses a potion here; the wait ends when the first item's quantity
		// reaches 2.
		harness.await(() -> harness.game.getDeserializer().findFirst(Player.class).items.get(0).quantity == 2);
		// Healing adds 8 capped at 20: a hero at 15 ends at 20, one at 10 ends at 18.
		assertEquals(Math.min(20, health + 8), (int) harness.call(() -> dungeon().getPC().current_health));
	}

	@Test
	@Order(5)
	void theExitEndsTheDungeonWithItsRewards() throws Exception {
		// A straight tile at (2,4) joins the goblin room to the exit at (2,5); tapping the exit
		// ends the dungeon.
		placeStraight(2, 4);
		moveTo(2, 4);
		awaitPlacement();
		tapSquare(2, 5);
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		// The server's gold must equal 100 + 25 + 12 = 137 once the rewards show; the client's
		// Player is checked for the same 137 later.
		assertEquals(100 + 25 + 12, account().player.getInt("gold"));
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		harness.await(() -> rewards.getActor("nextLevelButton").isVisible());
		Thread.sleep(500);
		harness.click(harness.call(() -> rewards.getActor("continueButton")));

		// The first win makes the server ask for a rating; "later" only holds the prompt back.
		com.belvivio.glitterdeep.ui.ConfirmScreen enjoying = harness.awaitScreen(com.belvivio.glitterdeep.ui.ConfirmScreen.class);
		harness.click(harness.call(() -> enjoying.getActor("buttonOK")));
		com.belvivio.glitterdeep.ui.RateUsScreen rateUs = harness.awaitScreen(com.belvivio.glitterdeep.ui.RateUsScreen.class);
		harness.click(harness.call(() -> rateUs.getActor("laterButton")));
		DungeonSelectionScreen selection = harness.awaitScreen(DungeonSelectionScreen.class);
		assertNull(account().rateUsDeclined);
		assertEquals(137, (int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).gold));
		assertEquals(0, (int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).current_dungeon_id));
		// The list shows the win: the next dungeon is open.
		Group group = harness.call(() -> (Group) ((Table) selection.getActor("dungeonList")).getChildren().first());
		harness.await(() -> !((Button) group.getChildren().get(1)).isDisabled());
	}

	@Test
	@Order(6)
	void aFightGoesOnAfterTheGameIsQuitAndStartedAgain() throws Exception {
		DungeonSelectionScreen selection = harness.awaitScreen(DungeonSelectionScreen.class);
		harness.click(harness.call(() -> ((Group) ((Table) selection.getActor("dungeonList")).getChildren().first()).getChildren().get(0)));
		hud = harness.awaitScreen(GameHudScreen.class);
		placeStraight(2, 1);
		placeStraight(2, 2);
		moveTo(2, 1);
		moveTo(2, 2);
		awaitPlacement();
		tapSquare(2, 3);
		harness.await(() -> dungeon().combat != null);

		// Quits and relaunches the game while the fight is open; the new hud must restore the
		// combat, which then runs to its end with no NPCs left.
		harness.restart();
		hud = harness.awaitScreen(GameHudScreen.class);
		harness.await(() -> dungeon() != null && dungeon().combat != null);
		harness.await(() -> dungeon().combat == null && dungeon().npcs.size == 0);
		// The server's saved combat entry is left with no children.
		assertNull(account().dungeons.dungeon.get("combat").child);
	}

	/** How many of the rewards screen's stars show as earned. */
	private static int earnedStars(RewardsScreen rewards) throws Exception {
		return harness.call(() -> {
			// Stars are compared by texture identity against the earned-star drawable's texture;
			// each of star00, star01 and star02 counts once when it matches.
			Object earned = ((com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable) rewards.getResourceAsDrawable("ui/Rewards_Star_Earned.png")).getRegion().getTexture();
			int count = 0;
			for (String name : new String[] {"star00", "star01", "star02"}) {
				com.badlogic.gdx.scenes.scene2d.utils.Drawable star = ((com.badlogic.gdx.scenes.scene2d.ui.Image) rewards.getActor(name)).getDrawable();
				count += ((com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable) star).getRegion().getTexture() == earned ? 1 : 0;
			}
			return count;
		});
	}

	@Test
	@Order(7)
	void theRewardsShowTheRunsStarsAndTheNextDungeonStartsFromThem() throws Exception {
		awaitPlacement();
		// A run of more than 12 turns earns two stars.
		account().dungeons.dungeon.get("turn").set(15, null);
		harness.call(() -> ConsoleMethods.forceDungeonComplete(true));
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		// The stars are earned on the last reward.
		assertEquals(0, earnedStars(rewards));
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		// The next-level button only gets a parent on the last page, so this waits for that page.
		harness.await(() -> rewards.getActor("nextLevelButton").getParent() != null);
		assertEquals(2, earnedStars(rewards));

		Thread.sleep(500);
		harness.click(harness.call(() -> rewards.getActor("nextLevelButton")));
		harness.await(() -> {
			com.belvivio.ui.screens.ScreenManager manager = harness.game.getScreenManager();
			// The next dungeon is ready once a GameHudScreen other than the old hud is active and
			// no LoadingScreen is left in the manager.
			return manager.getActiveScreen() instanceof GameHudScreen && manager.getActiveScreen() != hud
					&& manager.findScreen(com.belvivio.glitterdeep.ui.LoadingScreen.class) == null;
		});
		assertEquals(102, (int) harness.call(() -> dungeon().archetype_id));
	}
}
