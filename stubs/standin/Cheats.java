package standin;

import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.GameServer.copy;
import static standin.GameServer.error;
import static standin.GameServer.json;
import static standin.GameServer.object;
import static standin.GameServer.put;
import static standin.GameServer.sync;
import static standin.GameServer.tagged;

/**
 * The stand-in server's admin cheats for the debug console. Each changes the account's world as
 * asked and answers with the sync or the actions that show the change. Admins only.
 */
class Cheats {

	private final GameServer server;
	private final DungeonRules dungeons;
	private final JsonValue world;

	Cheats(GameServer server, DungeonRules dungeons, JsonValue world) {
		this.server = server;
		this.dungeons = dungeons;
		this.world = world;
	}

	void register(Map<String, GameServer.Handler> handlers) {
		handlers.put("admin/cheats/set_currency", admin(this::setCurrency));
		handlers.put("admin/cheats/give_item", admin(this::giveItem));
		handlers.put("admin/cheats/heal", admin(this::heal));
		handlers.put("admin/cheats/reset", admin(this::reset));
		handlers.put("admin/cheats/force_draw", admin(dungeons::forceDraw));
		handlers.put("admin/cheats/trash", admin(dungeons::trash));
		handlers.put("admin/cheats/complete_dungeon", admin(dungeons::complete));
		handlers.put("admin/cheats/jump", admin(dungeons::jump));
		handlers.put("admin/cheats/kill", admin(dungeons::kill));
		handlers.put("admin/cheats/spawn_monster", admin(dungeons::spawn));
		handlers.put("admin/cheats/start_dungeon", admin(this::startDungeon));
	}

	private static GameServer.Handler admin(GameServer.Handler handler) {
		return request -> request.account.player.getBoolean("admin", false) ? handler.handle(request)
				: error(403, "Cheats are for admins.");
	}

	private GameServer.Response setCurrency(GameServer.Request request) {
		String currency = request.get("currency");
		if (!request.account.player.has(currency)) {
			return error(400, "No such currency: " + currency);
		}
		put(request.account.player, currency, request.getInt("value"));
		return server.syncPlayer(request.account);
	}

	private GameServer.Response giveItem(GameServer.Request request) {
		GameServer.Account account = request.account;
		String symbol = request.get("item");
		int quantity = request.getInt("quantity");
		for (JsonValue item : account.items.values()) {
			if (symbol.equals(item.getString("symbol", null))) {
				put(item, "quantity", item.getInt("quantity") + quantity);
				List<JsonValue> updated = new ArrayList<>();
				updated.add(tagged("Item", item));
				return json(200, sync(updated, new ArrayList<>()));
			}
		}
		for (JsonValue template = world.get("items").child; template != null; template = template.next) {
			if (symbol.equals(template.getString("symbol"))) {
				JsonValue item = copy(template);
				put(item, "id", server.nextId());
				put(item, "quantity", quantity);
				account.items.put(item.getInt("id"), item);
				account.player.get("items").addChild(object("id", item.getInt("id")));
				List<JsonValue> updated = new ArrayList<>();
				updated.add(tagged("Item", item));
				updated.add(tagged("Player", server.playerState(account)));
				return json(200, sync(updated, new ArrayList<>()));
			}
		}
		return error(400, "No such item: " + symbol);
	}

	private GameServer.Response heal(GameServer.Request request) {
		List<JsonValue> updated = new ArrayList<>();
		for (JsonValue character : request.account.characters.values()) {
			put(character, "current_health", character.getInt("max_health"));
			updated.add(object("class", "Character", "id", character.getInt("id"), "current_health", character.getInt("max_health")));
		}
		return json(200, sync(updated, new ArrayList<>()));
	}

	/** The account starts over as a new account, the running dungeon and its progress dropped. */
	private GameServer.Response reset(GameServer.Request request) {
		GameServer.Account account = request.account;
		server.startOver(account);
		account.dungeons.dungeon = null;
		account.dungeons.combat = null;
		account.dungeons.history.clear();
		return json(200, object("success", true));
	}

	private GameServer.Response startDungeon(GameServer.Request request) {
		for (JsonValue definition = world.get("dungeons").child; definition != null; definition = definition.next) {
			if (definition.getString("name").equalsIgnoreCase(request.get("dungeon")) || definition.name.equals(request.get("dungeon"))) {
				put(request.account.player, "selected_character_id", request.getInt("character"));
				return dungeons.begin(request.account, Integer.parseInt(definition.name), 1, false);
			}
		}
		return error(400, "No such dungeon: " + request.get("dungeon"));
	}
}
