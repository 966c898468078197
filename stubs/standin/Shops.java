package standin;

import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static standin.GameServer.array;
import static standin.GameServer.copy;
import static standin.GameServer.error;
import static standin.GameServer.json;
import static standin.GameServer.object;
import static standin.GameServer.put;
import static standin.GameServer.tagged;

/**
 * The stand-in server's shops: inventories from world.json, purchases paid in the game's
 * currencies, real-money purchases reserved for the app store, energy bought with gems, and the
 * tiles a hero takes into a dungeon; the running tournament and its leaderboard, where players
 * rank by their tournament score.
 */
class Shops {

	private final GameServer server;
	private final JsonValue world;
	private final Map<String, Integer> shopIds = new HashMap<>();
	/** The tournament starts with the server and runs for its expires_in seconds. */
	private final long tournamentStart = System.currentTimeMillis();

	Shops(GameServer server, JsonValue world) {
		this.server = server;
		this.world = world;
	}

	void register(Map<String, GameServer.Handler> handlers) {
		handlers.put("shop/inventory", this::inventory);
		handlers.put("purchase/purchase_direct", this::purchaseDirect);
		handlers.put("purchase/rmt_reserve", this::reserve);
		handlers.put("player/purchase_energy", this::purchaseEnergy);
		handlers.put("character/select_tiles", this::selectTiles);
		handlers.put("tournament/list", this::tournaments);
		handlers.put("tournament/leaderboard", this::leaderboard);
		handlers.put("player/set_name", this::setName);
	}

	private JsonValue bundleView(JsonValue bundle) {
		JsonValue view = copy(bundle);
		view.remove("grants");
		return view;
	}

	private GameServer.Response inventory(GameServer.Request request) {
		String symbol = request.get("id");
		JsonValue shop = world.get("shops").get(symbol);
		if (shop == null) {
			return error(404, "No such shop: " + symbol);
		}
		List<JsonValue> bundles = new ArrayList<>();
		for (JsonValue bundle = shop.get("bundles").child; bundle != null; bundle = bundle.next) {
			bundles.add(bundleView(bundle));
		}
		// A hero's shop is locked until the player has that hero.
		JsonValue lock = null;
		if (shop.has("lock") && !ownsHero(request.account, symbol)) {
			lock = copy(shop.get("lock"));
			List<JsonValue> lockBundles = new ArrayList<>();
			for (JsonValue bundle = lock.get("bundles").child; bundle != null; bundle = bundle.next) {
				lockBundles.add(bundleView(bundle));
			}
			put(lock, "bundles", array(lockBundles));
		}
		int id = shopIds.computeIfAbsent(symbol, s -> server.nextId());
		return json(200, object("id", id, "symbol", symbol, "name", shop.getString("name"), "bundles", array(bundles),
				"lock", lock, "character_bg", null, "bundle_index", copy(shop.get("bundle_index"))));
	}

	private boolean ownsHero(GameServer.Account account, String shop) {
		for (JsonValue character : account.characters.values()) {
			if (shop.equals(character.getString("symbol") + "_shop")) {
				return true;
			}
		}
		return false;
	}

	/** A bundle of a shop or its lock, of an offer, or the tournament's ticket bundle. */
	private JsonValue findBundle(String symbol) {
		List<JsonValue> bundles = new ArrayList<>();
		for (JsonValue shop = world.get("shops").child; shop != null; shop = shop.next) {
			shop.get("bundles").forEach(bundles::add);
			if (shop.has("lock")) {
				shop.get("lock").get("bundles").forEach(bundles::add);
			}
		}
		world.get("offers").forEach(offer -> bundles.add(offer.get("bundle")));
		bundles.add(world.get("tournament").get("ticket_bundle"));
		for (JsonValue bundle : bundles) {
			if (bundle.getString("symbol").equals(symbol)) {
				return bundle;
			}
		}
		return null;
	}

	/** Takes the cost and hands over the bundle's contents. */
	private GameServer.Response purchaseDirect(GameServer.Request request) {
		GameServer.Account account = request.account;
		JsonValue bundle = findBundle(request.get("bundle"));
		if (bundle == null || bundle.get("cost").isNull()) {
			return error(400, "That bundle is not sold for coins.");
		}
		if (!server.pay(account, bundle.get("cost"))) {
			return json(200, object("success", false, "deleted_objects", array(new ArrayList<>()), "updated_objects", array(new ArrayList<>())));
		}
		// A bundle bought from an offer counts toward it, and the offer ends.
		List<JsonValue> deleted = new ArrayList<>();
		for (JsonValue offer = account.player.get("offers").child; offer != null; offer = offer.next) {
			if ("offer".equals(request.get("source_type")) && offer.getInt("id") == request.getInt("source_id")) {
				put(offer, "purchase_count", offer.getInt("purchase_count") + 1);
				deleted.add(object("class_name", "Offer", "id", offer.getInt("id")));
			}
		}
		List<JsonValue> updated = new ArrayList<>();
		for (JsonValue grant = bundle.get("grants").child; grant != null; grant = grant.next) {
			if (grant.has("character")) {
				if (ownsHero(account, grant.getString("character") + "_shop")) {
					continue;
				}
				JsonValue character = copy(world.get("unlockable_characters").get(grant.getString("character")));
				int id = server.nextId();
				put(character, "id", id);
				account.characters.put(id, character);
				account.player.get("characters").addChild(object("id", id));
				updated.add(tagged("Character", character));
			} else if (grant.has("tile")) {
				for (JsonValue character : account.characters.values()) {
					if (character.getString("symbol").equals(grant.getString("hero"))) {
						character.get("unlocked_tiles").addChild(object("id", server.nextId(),
								"icon", "tile_" + grant.getString("tile"), "tile_symbol", grant.getString("tile")));
						updated.add(tagged("Character", character));
					}
				}
			} else if (grant.has("currency")) {
				put(account.player, grant.getString("currency"), account.player.getInt(grant.getString("currency")) + grant.getInt("amount"));
			} else {
				for (JsonValue item : account.items.values()) {
					if (grant.getString("item").equals(item.getString("symbol", null))) {
						put(item, "quantity", item.getInt("quantity") + grant.getInt("amount"));
						updated.add(tagged("Item", item));
					}
				}
			}
		}
		updated.add(tagged("Player", server.playerState(account)));
		return json(200, object("success", true, "deleted_objects", array(deleted), "updated_objects", array(updated)));
	}

	private GameServer.Response reserve(GameServer.Request request) {
		JsonValue bundle = findBundle(request.get("bundle"));
		if (bundle == null || bundle.get("sku").isNull()) {
			return error(400, "That bundle is not sold in the store.");
		}
		return json(200, object("id", server.nextId(), "sku", bundle.getString("sku")));
	}

	private GameServer.Response purchaseEnergy(GameServer.Request request) {
		GameServer.Account account = request.account;
		if (!server.pay(account, account.player.get("energy_purchase_cost"))) {
			return error(400, "Not enough gems.");
		}
		put(account.player, "energy", account.player.getInt("energy") + account.player.getInt("energy_purchase_amount"));
		return server.syncPlayer(account);
	}

	/** Saves a character's chosen tiles: up to six of its unlocked tiles, each at most once. */
	private GameServer.Response selectTiles(GameServer.Request request) {
		JsonValue character = request.account.characters.get(request.getInt("id"));
		if (character == null) {
			return error(404, "No such character.");
		}
		List<String> chosen = request.params.getOrDefault("tiles[]", new ArrayList<>());
		List<JsonValue> tiles = new ArrayList<>();
		for (String tile : chosen) {
			boolean unlocked = false;
			for (JsonValue unlock = character.get("unlocked_tiles").child; unlock != null; unlock = unlock.next) {
				unlocked |= unlock.getString("id").equals(tile);
			}
			if (!unlocked || chosen.indexOf(tile) != chosen.lastIndexOf(tile) || chosen.size() > 6) {
				return error(400, "Tile " + tile + " cannot be chosen.");
			}
			tiles.add(new JsonValue(Long.parseLong(tile)));
		}
		put(character, "selected_tiles", array(tiles));
		List<JsonValue> updated = new ArrayList<>();
		updated.add(tagged("Character", character));
		updated.add(tagged("Player", server.playerState(request.account)));
		return json(200, GameServer.sync(updated, new ArrayList<>()));
	}

	private GameServer.Response tournaments(GameServer.Request request) {
		JsonValue tournament = copy(world.get("tournament"));
		put(tournament, "id", shopIds.computeIfAbsent("tournament", s -> server.nextId()));
		put(tournament, "ticket_bundle", bundleView(tournament.get("ticket_bundle")));
		put(tournament, "expires_in", Math.max(0, tournament.getInt("expires_in") - (System.currentTimeMillis() - tournamentStart) / 1000));
		List<JsonValue> updated = new ArrayList<>();
		updated.add(tagged("Tournament", tournament));
		return json(200, GameServer.sync(updated, new ArrayList<>()));
	}

	/** The ten best players, or the ten around the asking player when around_me is given. */
	private GameServer.Response leaderboard(GameServer.Request request) {
		List<GameServer.Account> ranked = new ArrayList<>(server.accounts.values());
		ranked.sort(Comparator.comparingInt((GameServer.Account a) -> -a.player.getInt("tournament_score", 0))
				.thenComparingInt(a -> a.player.getInt("id")));
		int first = 0;
		if (request.get("around_me") != null) {
			first = Math.max(0, Math.min(ranked.indexOf(request.account) - 5, ranked.size() - 10));
		}
		List<JsonValue> entries = new ArrayList<>();
		for (int i = first; i < Math.min(first + 10, ranked.size()); i++) {
			JsonValue player = ranked.get(i).player;
			entries.add(object("player_id", player.getInt("id"), "player_name", player.getString("name"),
					"rank", i + 1, "score", player.getInt("tournament_score", 0)));
		}
		return json(200, object("class", "Leaderboard", "entries", array(entries)));
	}

	private GameServer.Response setName(GameServer.Request request) {
		String name = request.get("name");
		if (name == null || name.trim().isEmpty()) {
			return error(400, "A name is required.");
		}
		put(request.account.player, "name", name.trim());
		return server.syncPlayer(request.account);
	}
}
