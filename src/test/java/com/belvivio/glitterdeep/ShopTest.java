/*
 * Drives the game client through GameHarness against a local game server to test the town's
 * spending paths for one new account. The paths are gold bundles, unpaid real-money bundles, the
 * starter offer, a refusal without gold, hero tile slots, unlocking a hero, a hero shop, the
 * tournament leaderboard and renaming, buying energy with gems and a paid tournament run. The
 * tests share one harness and run by @Order, the two marked Order 0 first, so each relies on the
 * gold, gems, heroes and screen the earlier ones left. Screens are driven by clicking named actors
 * and awaiting the next screen, and results are checked on the client's Player and the server's
 * account.
 */
package com.belvivio.glitterdeep;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Array;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.ui.BundlePopupScreen;
import com.belvivio.glitterdeep.ui.CharacterOptionsScreen;
import com.belvivio.glitterdeep.ui.CharacterShopScreen;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.DungeonSelectionScreen;
import com.belvivio.glitterdeep.ui.InputDialogScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.glitterdeep.ui.RewardsScreen;
import com.belvivio.glitterdeep.ui.ShopScreen;
import com.belvivio.glitterdeep.ui.UnlockScreen;
import com.belvivio.test.GameHarness;
import standin.GameServer;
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
class ShopTest {

	/**
	 * Built once for the class; every test uses its game and its server, and the leaderboard test
	 * also its port.
	 */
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

	/** Waits for the tile info screen to show its image, then closes it. */
	private static void closeTileInfo() throws Exception {
		// Waits until the info image has a drawable before clicking OK, then until the info screen
		// is no longer the active one.
		com.belvivio.glitterdeep.ui.TileInfoScreen info = harness.awaitScreen(com.belvivio.glitterdeep.ui.TileInfoScreen.class);
		harness.await(() -> ((com.badlogic.gdx.scenes.scene2d.ui.Image) info.getActor("infoImage")).getDrawable() != null);
		harness.click(harness.call(() -> info.getActor("buttonOK")));
		harness.await(() -> harness.game.getScreenManager().getActiveScreen() != info);
	}

	/** The purchase button of the shop's bundle card in that place. */
	private static Actor buyButton(ShopScreen shop, int card) {
		// The second child of bundleRoot is the row of bundle cards; card picks one by position,
		// and its bundleButton is found anywhere inside it.
		Group row = (Group) ((Group) shop.getActor("bundleRoot")).getChildren().get(1);
		return ((Group) row.getChildren().get(card)).findActor("bundleButton");
	}

	@Test
	@Order(1)
	void bundlesAreBoughtWithGoldAndRealMoneyIsAnsweredUnpaid() throws Exception {
		harness.tapWorld(harness.call(() -> building("Building_Shop")));
		ShopScreen shop = harness.awaitScreen(ShopScreen.class);
		String username = harness.call(() -> harness.game.getSettings().getString("username"));

		// Card 0 is bought with gold: after confirming, the server holds 50 gold and 25 gems and
		// the client's Player shows the same gold.
		harness.click(harness.call(() -> buyButton(shop, 0)));
		ConfirmScreen confirm = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> confirm.getActor("buttonOK")));
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		assertEquals(50, harness.server.getAccount(username).player.getInt("gold"));
		assertEquals(25, harness.server.getAccount(username).player.getInt("gems"));
		assertEquals(50, (int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).gold));
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		harness.awaitScreen(ShopScreen.class);

		// Card 2 is paid with real money, which the server answers as not paid; trying twice
		// checks that a repeated attempt also shows the notice and leaves the gems at 25.
		for (int attempt = 0; attempt < 2; attempt++) {
			harness.click(harness.call(() -> buyButton(shop, 2)));
			ConfirmScreen unpaid = harness.awaitScreen(ConfirmScreen.class);
			assertTrue(harness.call(() -> ((com.badlogic.gdx.scenes.scene2d.ui.Label) unpaid.getActor("message")).getText().toString()).contains("Not paid"));
			harness.click(harness.call(() -> unpaid.getActor("buttonOK")));
			harness.awaitScreen(ShopScreen.class);
		}
		assertEquals(25, harness.server.getAccount(username).player.getInt("gems"));
		harness.click(harness.call(() -> shop.getActor("closeButton")));
		harness.awaitScreen(MainMenuScreen.class);
	}

	@Test
	@Order(2)
	void theStarterOfferOpensItsBundleAndClosesOnceBought() throws Exception {
		String username = harness.call(() -> harness.game.getSettings().getString("username"));
		GameServer.Account account = harness.server.getAccount(username);
		MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
		// The first child of the menu's offers group opens the starter bundle's popup.
		harness.click(harness.call(() -> ((Group) menu.getActor("offers")).getChildren().first()));
		BundlePopupScreen popup = harness.awaitScreen(BundlePopupScreen.class);
		harness.click(harness.call(() -> popup.getActor("bundleButton")));
		ConfirmScreen confirm = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> confirm.getActor("buttonOK")));
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		// One page for the gems, one for the potions.
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		Thread.sleep(700);
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		harness.awaitScreen(MainMenuScreen.class);
		// The popup's result must have been called and the offers group hidden once the bundle is
		// bought.
		assertTrue(harness.call(() -> popup.getResult().called && !menu.getActor("offers").isVisible()));
		// Gold ends at 0 and gems at 30, from the 50 and 25 the first test left.
		assertEquals(0, account.player.getInt("gold"));
		assertEquals(30, account.player.getInt("gems"));
	}

	@Test
	@Order(3)
	void withoutGoldTheShopSaysSoAndSellsNothing() throws Exception {
		harness.tapWorld(harness.call(() -> building("Building_Shop")));
		ShopScreen shop = harness.awaitScreen(ShopScreen.class);
		harness.click(harness.call(() -> buyButton(shop, 0)));
		ConfirmScreen confirm = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> confirm.getActor("buttonOK")));
		// The purchase confirm and then the notice are both ConfirmScreens, so the wait checks the
		// active screen's message text, not just its type; awaitScreen below then returns that
		// notice.
		harness.await(() -> harness.game.getScreenManager().getActiveScreen() instanceof ConfirmScreen
				&& ((Label) ((ConfirmScreen) harness.game.getScreenManager().getActiveScreen()).getActor("message")).getText().toString().equals("You do not have enough Gold."));
		ConfirmScreen notice = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> notice.getActor("buttonOK")));
		harness.awaitScreen(ShopScreen.class);
		String username = harness.call(() -> harness.game.getSettings().getString("username"));
		// Nothing was charged: the server still holds 0 gold.
		assertEquals(0, harness.server.getAccount(username).player.getInt("gold"));
		harness.click(harness.call(() -> shop.getActor("closeButton")));
		harness.awaitScreen(MainMenuScreen.class);
	}

	@Test
	@Order(4)
	void theHerosTileSlotsAreChosenAndSaved() throws Exception {
		String username = harness.call(() -> harness.game.getSettings().getString("username"));
		harness.tapWorld(harness.call(() -> building("MineElevator")));
		CharacterOptionsScreen options = harness.awaitScreen(CharacterOptionsScreen.class);
		// The first hero in the selection group starts checked.
		assertTrue(harness.call(() -> ((Button) ((Group) options.getActor("characterSelectionGroup")).getChildren().first()).isChecked()));
		// Clicking tile00 and then tile02 opens the tileOptions panel, awaited before picking an
		// option.
		harness.click(harness.call(() -> options.getActor("tile00")));
		harness.click(harness.call(() -> options.getActor("tile02")));
		harness.await(() -> options.getActor("tileOptions").isVisible());
		harness.click(harness.call(() -> {
			// Picks the first option that is enabled and shows its tileIcon; null if none does.
			for (Actor option : ((Group) options.getActor("tileOptions")).getChildren()) {
				if (!((Button) option).isDisabled() && ((Group) option).findActor("tileIcon").isVisible()) {
					return option;
				}
			}
			return null;
		}));
		harness.click(harness.call(() -> options.getActor("okButton")));
		harness.awaitScreen(MainMenuScreen.class);
		// The chosen slots must come out as {2, 1}, first on the client's selected hero and then
		// in the server's first saved character.
		harness.await(() -> java.util.Arrays.equals(new int[] {2, 1}, harness.game.getDeserializer().findFirst(Player.class).getSelectedCharacter().selected_tiles));
		JsonValue saved = harness.server.getAccount(username).characters.values().iterator().next().get("selected_tiles");
		assertArrayEquals(new int[] {2, 1}, saved.asIntArray());
	}

	@Test
	@Order(5)
	void aLockedHeroIsUnlockedFromTheHeroScreen() throws Exception {
		String username = harness.call(() -> harness.game.getSettings().getString("username"));
		harness.tapWorld(harness.call(() -> building("MineElevator")));
		CharacterOptionsScreen options = harness.awaitScreen(CharacterOptionsScreen.class);
		// Clicking the second hero in the group opens the UnlockScreen.
		harness.click(harness.call(() -> ((Group) options.getActor("characterSelectionGroup")).getChildren().get(1)));
		UnlockScreen unlock = harness.awaitScreen(UnlockScreen.class);
		// The first feature opens the tile info screen, closed again before buying.
		harness.click(harness.call(() -> ((Group) unlock.getActor("features")).getChildren().first()));
		closeTileInfo();
		harness.click(harness.call(() -> unlock.getActor("basicBundleButton")));
		ConfirmScreen confirm = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> confirm.getActor("buttonOK")));
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		harness.awaitScreen(CharacterOptionsScreen.class);
		// Unlocking leaves two characters on the server's account.
		assertEquals(2, harness.server.getAccount(username).characters.size());
		// The chosen hero sits in CharacterOptionsScreen's private selectedCharacter field, read
		// by reflection; after the unlock it must be the rogue.
		java.lang.reflect.Field selected = CharacterOptionsScreen.class.getDeclaredField("selectedCharacter");
		selected.setAccessible(true);
		harness.await(() -> "rogue".equals(((com.belvivio.glitterdeep.net.Character) selected.get(options)).symbol));
		harness.click(harness.call(() -> options.getActor("okButton")));
		harness.awaitScreen(MainMenuScreen.class);
	}

	@Test
	@Order(6)
	void theHerosShopSellsATileForTheHero() throws Exception {
		String username = harness.call(() -> harness.game.getSettings().getString("username"));
		// Opens the warrior's shop through the console method rather than a town building.
		harness.call(() -> ConsoleMethods.showShop(new String[] {"warrior_shop"}));
		CharacterShopScreen shop = harness.awaitScreen(CharacterShopScreen.class);
		assertEquals("Warrior", harness.call(() -> ((Label) shop.getActor("title")).getText().toString()));
		// The stat bar here is also 300 wide, as on the dungeon hud.
		assertEquals(300f, harness.call(() -> shop.getActor("playerStats").getWidth()));
		// The info button of the card row opens the tile info screen, closed before buying.
		harness.click(harness.call(() -> ((Group) ((Group) shop.getActor("bundleRoot")).getChildren().get(1)).findActor("bundleInfoButton")));
		closeTileInfo();
		harness.click(harness.call(() -> buyButton(shop, 0)));
		ConfirmScreen confirm = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> confirm.getActor("buttonOK")));
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		harness.awaitScreen(CharacterShopScreen.class);
		// After buying, the warrior has 3 unlocked tiles on both the client and the server.
		assertEquals(3, harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).getCharacterBySymbol("warrior").unlocked_tiles.length));
		assertEquals(3, harness.server.getAccount(username).characters.values().stream()
				.filter(c -> c.getString("symbol").equals("warrior")).findFirst().get().get("unlocked_tiles").size);
		harness.click(harness.call(() -> shop.getActor("closeButton")));
		harness.awaitScreen(MainMenuScreen.class);
	}

	@Test
	@Order(7)
	void theLeaderboardShowsTheTopAndScrollsToThePlayer() throws Exception {
		// The town reloads the tournament each time it shows; that load ends first.
		MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
		Thread.sleep(1500);
		String best = null;
		// Creates twelve accounts through the server's new_account endpoint and gives them
		// tournament scores 10, 20 up to 120; best ends as the last one, holding 120.
		for (int i = 1; i <= 12; i++) {
			HttpResponse<String> created = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://127.0.0.1:" + harness.port + "/player/new_account"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("password=secret123")).build(), HttpResponse.BodyHandlers.ofString());
			best = new JsonReader().parse(created.body()).getString("username");
			// Scores go straight into each server account's player JSON, not through the client.
			harness.server.getAccount(best).player.addChild("tournament_score", new JsonValue(i * 10));
		}
		String username = harness.call(() -> harness.game.getSettings().getString("username"));
		// At 130 the player outranks every other account, so the first six labels must read 1.,
		// the player, 130, 2., best, 120.
		harness.server.getAccount(username).player.addChild("tournament_score", new JsonValue(130));
		harness.click(harness.call(() -> menu.getActor("tournamentButton")));
		harness.await(() -> menu.getActor("tournamentPanel").isVisible() && ((Group) menu.getActor("leaderboard")).hasChildren());
		java.util.List<String> top = java.util.Arrays.asList("1.", username, "130", "2.", best, "120");
		// Both leaderboardMe and then leaderboardTop must lead to that same first six labels.
		harness.click(harness.call(() -> menu.getActor("leaderboardMe")));
		harness.await(() -> leaderboardTexts(menu).size() >= 6 && leaderboardTexts(menu).subList(0, 6).equals(top));
		Thread.sleep(500);
		// The player's row, first of ten, stays in the scroller's view.
		assertTrue(harness.call(() -> {
			ScrollPane scroller = (ScrollPane) menu.getActor("leaderboardScroller");
			Actor row = labelWithText((Group) menu.getActor("leaderboard"), username);
			// The row's position is taken in the scroller's coordinates; it is in view when its
			// bottom is at or above 0 and its top at or below the scroller's height.
			float y = row.localToActorCoordinates(scroller, new com.badlogic.gdx.math.Vector2()).y;
			return y >= 0 && y + row.getHeight() <= scroller.getHeight();
		}));
		harness.click(harness.call(() -> menu.getActor("leaderboardTop")));
		harness.await(() -> leaderboardTexts(menu).size() >= 6 && leaderboardTexts(menu).subList(0, 6).equals(top));

		harness.click(harness.call(() -> menu.getActor("changeNameButton")));
		InputDialogScreen input = harness.awaitScreen(InputDialogScreen.class);
		harness.call(() -> {
			((TextField) input.getActor("input")).setText("Goblin Bane");
			return null;
		});
		harness.click(harness.call(() -> input.getActor("buttonOK")));
		harness.await(() -> "Goblin Bane".equals(((Label) menu.getActor("playerName")).getText().toString()));
		// The new name must reach both the menu's playerName label and the server account.
		assertEquals("Goblin Bane", harness.server.getAccount(username).player.getString("name"));
		// Back in the town after the dialog, the panel starts closed.
		harness.await(() -> !menu.getActor("tournamentPanel").isVisible());
	}

	/** The texts of the leaderboard's labels, in order. */
	private static java.util.List<String> leaderboardTexts(MainMenuScreen menu) {
		// Texts come from collectTexts, depth-first in child order.
		java.util.List<String> texts = new java.util.ArrayList<>();
		collectTexts((Group) menu.getActor("leaderboard"), texts);
		return texts;
	}

	private static Actor labelWithText(Group group, String text) {
		// Depth-first search returning the first Label whose text equals the argument; a matching
		// subgroup is searched a second time to return its result; null when nothing matches.
		for (Actor child : group.getChildren()) {
			if (child instanceof Label && ((Label) child).getText().toString().equals(text)) {
				return child;
			} else if (child instanceof Group && labelWithText((Group) child, text) != null) {
				return labelWithText((Group) child, text);
			}
		}
		return null;
	}

	private static void collectTexts(Group group, java.util.List<String> texts) {
		// Adds each Label's text and recurses into other Groups; any other actor is skipped.
		for (Actor child : group.getChildren()) {
			if (child instanceof Label) {
				texts.add(((Label) child).getText().toString());
			} else if (child instanceof Group) {
				collectTexts((Group) child, texts);
			}
		}
	}

	@Test
	@Order(8)
	void energyRunOutIsBoughtWithGemsBeforeADungeon() throws Exception {
		String username = harness.call(() -> harness.game.getSettings().getString("username"));
		// Energy is set to 0 on both the server and the client's Player, so starting a dungeon
		// offers energy for gems.
		harness.server.getAccount(username).player.get("energy").set(0, null);
		harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).energy = 0);
		// Kept to restore the gems after the refused purchase and to check the 5-gem price at the
		// end.
		int gems = harness.server.getAccount(username).player.getInt("gems");

		harness.tapWorld(harness.call(() -> building("Building_MineEntrance")));
		DungeonSelectionScreen selection = harness.awaitScreen(DungeonSelectionScreen.class);
		harness.await(() -> ((Table) selection.getActor("dungeonList")).getChildren().size > 0);

		// When the server refuses the gems, its error shows and nothing is bought.
		harness.server.getAccount(username).player.get("gems").set(0, null);
		harness.click(harness.call(() -> ((Group) ((Table) selection.getActor("dungeonList")).getChildren().first()).getChildren().get(0)));
		ConfirmScreen refusedOffer = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> refusedOffer.getActor("buttonOK")));
		// The server's refusal shows as a second ConfirmScreen, told apart from the offer by
		// identity.
		harness.await(() -> harness.game.getScreenManager().getActiveScreen() instanceof ConfirmScreen
				&& harness.game.getScreenManager().getActiveScreen() != refusedOffer);
		ConfirmScreen refused = harness.call(() -> (ConfirmScreen) harness.game.getScreenManager().getActiveScreen());
		assertTrue(harness.call(() -> ((Label) refused.getActor("message")).getText().toString()).contains("Not enough gems"));
		harness.click(harness.call(() -> refused.getActor("buttonOK")));
		harness.awaitScreen(DungeonSelectionScreen.class);
		// Restores the gems so the second attempt can pay.
		harness.server.getAccount(username).player.get("gems").set(gems, null);

		harness.click(harness.call(() -> ((Group) ((Table) selection.getActor("dungeonList")).getChildren().first()).getChildren().get(0)));
		ConfirmScreen offer = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> offer.getActor("buttonOK")));
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		// Buying energy costs 5 gems on the server and leaves the client with 10 energy.
		assertEquals(gems - 5, harness.server.getAccount(username).player.getInt("gems"));
		assertEquals(10, (int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).energy));
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		harness.awaitScreen(DungeonSelectionScreen.class);
	}

	@Test
	@Order(9)
	void aTournamentRunCostsATicketAndItsStarsCount() throws Exception {
		String username = harness.call(() -> harness.game.getSettings().getString("username"));
		GameServer.Account account = harness.server.getAccount(username);
		// The score before this run, 0 if the player has none, for the +3 check at the end.
		int score = account.player.getInt("tournament_score", 0);
		// Pops the dungeon selection screen the previous test ended on to get back to the town.
		harness.call(() -> harness.game.getScreenManager().popScreen());
		MainMenuScreen menu = harness.awaitScreen(MainMenuScreen.class);
		harness.click(harness.call(() -> menu.getActor("tournamentButton")));
		harness.await(() -> menu.getActor("tournamentPanel").isVisible());
		harness.click(harness.call(() -> menu.getActor("enterTournament")));
		DungeonSelectionScreen selection = harness.awaitScreen(DungeonSelectionScreen.class);
		harness.await(() -> ((Table) selection.getActor("dungeonList")).getChildren().size > 0);
		// The first dungeon in the tournament's list; clicking it without a ticket opens the
		// ticket bundle.
		Actor cup = harness.call(() -> ((Group) ((Table) selection.getActor("dungeonList")).getChildren().first()).getChildren().get(0));

		// Without a ticket the tournament offers its ticket bundle.
		harness.click(cup);
		BundlePopupScreen tickets = harness.awaitScreen(BundlePopupScreen.class);
		harness.click(harness.call(() -> tickets.getActor("bundleButton")));
		ConfirmScreen confirm = harness.awaitScreen(ConfirmScreen.class);
		harness.click(harness.call(() -> confirm.getActor("buttonOK")));
		RewardsScreen rewards = harness.awaitScreen(RewardsScreen.class);
		harness.click(harness.call(() -> rewards.getActor("continueButton")));
		// The bought ticket must reach the client's Player and the selection screen must be active
		// again before the next click.
		harness.await(() -> harness.game.getDeserializer().findFirst(Player.class).tournament_tickets == 1);
		harness.await(() -> harness.game.getScreenManager().getActiveScreen() == selection);

		// Looks the dungeon button up again instead of reusing cup.
		harness.click(harness.call(() -> ((Group) ((Table) selection.getActor("dungeonList")).getChildren().first()).getChildren().get(0)));
		harness.awaitScreen(com.belvivio.glitterdeep.ui.GameHudScreen.class);
		// Starting the run uses the ticket on the server; the dungeon belongs to campaign 2.
		assertEquals(0, account.player.getInt("tournament_tickets"));
		assertEquals(2, (int) harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).getCurrentDungeon().campaign_id));
		harness.call(() -> ConsoleMethods.forceDungeonComplete(true));
		harness.awaitScreen(RewardsScreen.class);
		// Forcing the run complete adds 3 to the server's tournament score.
		assertEquals(score + 3, account.player.getInt("tournament_score"));
	}

	@Test
	@Order(0)
	void aBundleLeavesOutContentWhoseIconTheSkinLacks() throws Exception {
		// Builds a gold bundle in code with two contents, one with the gems icon and one with
		// no_such_icon, and pushes its popup on the screen manager.
		BundlePopupScreen popup = harness.call(() -> {
			com.belvivio.glitterdeep.net.Bundle bundle = new com.belvivio.glitterdeep.net.Bundle();
			bundle.symbol = "test_bundle";
			bundle.name = "Test";
			bundle.icon = "gems";
			bundle.cost = new com.belvivio.glitterdeep.net.Cost();
			bundle.cost.amount = 10;
			bundle.cost.currency = com.belvivio.glitterdeep.net.Currency.gold;
			bundle.content = new com.belvivio.glitterdeep.net.Bundle.Content[] {new com.belvivio.glitterdeep.net.Bundle.Content(), new com.belvivio.glitterdeep.net.Bundle.Content()};
			bundle.content[0].icon = "gems";
			bundle.content[0].quantity = "5";
			bundle.content[1].icon = "no_such_icon";
			bundle.content[1].quantity = "1";
			BundlePopupScreen screen = new BundlePopupScreen(harness.game.getScreenManager(), harness.game.getSkin(), bundle);
			harness.game.getScreenManager().pushScreen(screen, true);
			return screen;
		});
		// Only the content whose icon the skin has gets a child in bundleContents.
		assertEquals(1, (int) harness.call(() -> ((Group) popup.getActor("bundleContents")).getChildren().size));
		harness.click(harness.call(() -> popup.getActor("closeButton")));
		harness.awaitScreen(MainMenuScreen.class);
	}

	@Test
	@Order(0)
	void theHeroScreenShowsTheFirstFourTileKindsOfAHeroWithMore() throws Exception {
		// Adds four unlocks, ids 900 to 903, all with the tile_cross icon and each with its own
		// tile symbol, to the client's selected hero.
		com.belvivio.glitterdeep.net.Character hero = harness.call(() -> harness.game.getDeserializer().findFirst(Player.class).getSelectedCharacter());
		com.belvivio.glitterdeep.net.TileUnlock[] unlocked = harness.call(() -> hero.unlocked_tiles);
		harness.call(() -> {
			com.belvivio.glitterdeep.net.TileUnlock[] more = java.util.Arrays.copyOf(unlocked, unlocked.length + 4);
			for (int i = 0; i < 4; i++) {
				more[unlocked.length + i] = new com.belvivio.glitterdeep.net.TileUnlock();
				more[unlocked.length + i].id = 900 + i;
				more[unlocked.length + i].icon = "tile_cross";
				more[unlocked.length + i].tile_symbol = "kind" + i;
			}
			hero.unlocked_tiles = more;
			return null;
		});
		harness.tapWorld(harness.call(() -> building("MineElevator")));
		CharacterOptionsScreen options = harness.awaitScreen(CharacterOptionsScreen.class);
		// With more unlocks than that, the hero screen shows only 4 tile options.
		assertEquals(4, (int) harness.call(() -> ((Group) options.getActor("tileOptions")).getChildren().size));
		// Restores the hero's unlocks before cancelling so the following tests see the hero as it
		// was.
		harness.call(() -> hero.unlocked_tiles = unlocked);
		harness.click(harness.call(() -> options.getActor("cancelButton")));
		harness.awaitScreen(MainMenuScreen.class);
	}
}
