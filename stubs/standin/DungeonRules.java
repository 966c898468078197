package standin;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static standin.GameServer.array;
import static standin.GameServer.copy;
import static standin.GameServer.error;
import static standin.GameServer.json;
import static standin.GameServer.object;
import static standin.GameServer.put;
import static standin.GameServer.sync;
import static standin.GameServer.tagged;

/**
 * The stand-in server's dungeon rules: campaigns, starting a dungeon from its definition in
 * world.json, moves along tile exits, tile placement from the hand, combat rounds, potions and the
 * end of a dungeon. Every answer is worked out from the request and the account's world.
 */
class DungeonRules {

	/** One account's running dungeon and campaign record. */
	public static class State {
		public JsonValue dungeon;
		JsonValue definition;
		List<String> deck = new ArrayList<>();
		Map<String, Integer> tileIds = new HashMap<>();
		Map<Integer, JsonValue> monsters = new HashMap<>();
		JsonValue combat;
		final Map<Integer, JsonValue> history = new HashMap<>();
	}

	private final GameServer server;
	private final JsonValue world;

	DungeonRules(GameServer server, JsonValue world) {
		this.server = server;
		this.world = world;
	}

	void register(Map<String, GameServer.Handler> handlers) {
		handlers.put("campaign/list", this::campaignList);
		handlers.put("campaign/start_dungeon", this::startDungeon);
		handlers.put("dungeon/show", this::show);
		handlers.put("dungeon/move", this::move);
		handlers.put("dungeon/place", this::place);
		handlers.put("dungeon/quit", this::quit);
		handlers.put("combat/submit_action", this::combatRound);
		handlers.put("item/use", this::useItem);
	}

	//----- Campaign -----//

	private JsonValue history(GameServer.Account account, int dungeonId) {
		JsonValue record = account.dungeons.history.get(dungeonId);
		if (record == null) {
			JsonValue definition = world.get("dungeons").get(String.valueOf(dungeonId));
			record = object("id", dungeonId, "name", definition.getString("name"), "stars", 0, "wins", 0, "losses", 0,
					"cost", copy(definition.get("cost")));
			account.dungeons.history.put(dungeonId, record);
		}
		put(record, "locked", isLocked(account, dungeonId));
		return record;
	}

	/** A dungeon is open when it is the campaign's first or when a dungeon leading to it was won. */
	private boolean isLocked(GameServer.Account account, int dungeonId) {
		for (JsonValue definition = world.get("dungeons").child; definition != null; definition = definition.next) {
			if (definition.getInt("next") == dungeonId) {
				JsonValue previous = account.dungeons.history.get(Integer.parseInt(definition.name));
				return previous == null || previous.getInt("wins") == 0;
			}
		}
		return false;
	}

	private GameServer.Response campaignList(GameServer.Request request) {
		JsonValue campaign = world.get("campaigns").get(request.get("id"));
		if (campaign == null) {
			return error(404, "No such campaign.");
		}
		List<JsonValue> elements = new ArrayList<>();
		for (JsonValue group = campaign.get("groups").child; group != null; group = group.next) {
			if (!elements.isEmpty()) {
				elements.add(object("class", "CampaignTransition", "image", copy(campaign.get("transition"))));
			}
			List<JsonValue> dungeons = new ArrayList<>();
			for (JsonValue id = group.get("dungeons").child; id != null; id = id.next) {
				dungeons.add(copy(history(request.account, id.asInt())));
			}
			elements.add(object("class", "CampaignGroup", "background", copy(group.get("background")), "dungeons", array(dungeons)));
		}
		return json(200, object("elements", array(elements)));
	}

	//----- Starting a dungeon -----//

	private GameServer.Response startDungeon(GameServer.Request request) {
		return begin(request.account, request.getInt("dungeon_id"), Integer.parseInt(request.get("id")), true);
	}

	/** Starts the dungeon; a player's start must be open and paid for, an admin's is not. */
	GameServer.Response begin(GameServer.Account account, int dungeonId, int campaignId, boolean player) {
		JsonValue definition = world.get("dungeons").get(String.valueOf(dungeonId));
		if (definition == null) {
			return error(404, "No such dungeon.");
		}
		if (player && isLocked(account, dungeonId)) {
			return error(400, "This dungeon is locked.");
		}
		if (player && !server.pay(account, definition.get("cost"))) {
			return error(400, "Not enough " + definition.get("cost").getString("currency") + ".");
		}
		State state = account.dungeons;
		state.definition = definition;
		state.combat = null;
		state.monsters.clear();
		state.tileIds.clear();
		state.deck = new ArrayList<>();
		for (JsonValue card = definition.get("deck").child; card != null; card = card.next) {
			state.deck.add(card.asString());
		}

		List<JsonValue> tiles = new ArrayList<>();
		for (JsonValue type = world.get("tiles").child; type != null; type = type.next) {
			int id = server.nextId();
			state.tileIds.put(type.getString("symbol"), id);
			tiles.add(object("id", id, "exits", copy(type.get("exits")), "models", object("base",
					object("model", "models/tile.g3dj", "texture", "assets/tile_" + type.getString("symbol") + ".png"))));
		}

		int width = definition.getInt("width");
		int height = definition.getInt("height");
		List<JsonValue> squares = new ArrayList<>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				squares.add(object("id", server.nextId(), "x", x, "y", y, "tile_id", null, "rotation", 0));
			}
		}
		List<JsonValue> npcs = new ArrayList<>();
		JsonValue start = definition.get("start");
		setTile(squares, width, start);
		setTile(squares, width, definition.get("exit"));
		for (JsonValue room = definition.get("rooms").child; room != null; room = room.next) {
			setTile(squares, width, room);
			JsonValue monster = copy(world.get("monsters").get(room.getString("monster")));
			int id = server.nextId();
			put(monster, "id", id);
			put(monster, "x", room.getInt("x"));
			put(monster, "y", room.getInt("y"));
			state.monsters.put(id, monster);
			npcs.add(monster);
		}

		List<JsonValue> hand = new ArrayList<>();
		for (int i = 0; i < definition.getInt("hand"); i++) {
			hand.add(drawTile(state));
		}

		JsonValue pc = account.characters.get(account.player.getInt("selected_character_id"));
		put(pc, "x", start.getInt("x"));
		put(pc, "y", start.getInt("y"));
		put(pc, "current_health", pc.getInt("max_health"));

		int id = server.nextId();
		state.dungeon = object("id", id, "archetype_id", dungeonId, "campaign_id", campaignId,
				"scene", "scenes/dungeon.scene", "pc_id", pc.getInt("id"), "turn", 1, "stars", 0, "escape", true,
				"shop", null, "combat", null, "assets", copy(world.get("dungeon_assets")), "tiles", array(tiles),
				"npcs", array(npcs), "pogs", array(new ArrayList<>()), "rewards", array(new ArrayList<>()),
				"hand", array(hand), "board", object("width", width, "height", height, "squares", array(squares)));
		put(account.player, "current_dungeon_id", id);

		List<JsonValue> updated = new ArrayList<>();
		updated.add(tagged("Character", pc));
		updated.add(tagged("Dungeon", dungeonView(state)));
		updated.add(tagged("Player", server.playerState(account)));
		return json(200, sync(updated, new ArrayList<>()));
	}

	private void setTile(List<JsonValue> squares, int width, JsonValue placement) {
		JsonValue square = squares.get(placement.getInt("y") * width + placement.getInt("x"));
		put(square, "tile_symbol", placement.getString("tile"));
		put(square, "rotation", placement.getInt("rotation"));
	}

	private JsonValue drawTile(State state) {
		if (state.deck.isEmpty()) {
			return null;
		}
		String symbol = state.deck.remove(0);
		return object("tile_id", state.tileIds.get(symbol), "hidden_tile_models", array(new ArrayList<>()),
				"sprites", array(new ArrayList<>()));
	}

	/** The dungeon as the client reads it: square tiles as ids. */
	private JsonValue dungeonView(State state) {
		JsonValue view = copy(state.dungeon);
		for (JsonValue square = view.get("board").get("squares").child; square != null; square = square.next) {
			String symbol = square.getString("tile_symbol", null);
			square.remove("tile_symbol");
			put(square, "tile_id", symbol == null ? null : state.tileIds.get(symbol));
		}
		return view;
	}

	private State running(GameServer.Request request) {
		State state = request.account.dungeons;
		String id = request.get("id");
		return state.dungeon != null && id != null && state.dungeon.getInt("id") == Integer.parseInt(id) ? state : null;
	}

	private GameServer.Response show(GameServer.Request request) {
		State state = running(request);
		if (state == null) {
			return error(404, "No such dungeon.");
		}
		List<JsonValue> updated = new ArrayList<>();
		updated.add(tagged("Dungeon", dungeonView(state)));
		return json(200, sync(updated, new ArrayList<>()));
	}

	//----- The board -----//

	private JsonValue square(State state, int x, int y) {
		JsonValue board = state.dungeon.get("board");
		if (x < 0 || y < 0 || x >= board.getInt("width") || y >= board.getInt("height")) {
			return null;
		}
		return board.get("squares").get(y * board.getInt("width") + x);
	}

	/** Whether the square's tile, as rotated, opens toward the world direction (0 N, 1 E, 2 S, 3 W). */
	private boolean hasExit(State state, int x, int y, int direction) {
		JsonValue square = square(state, x, y);
		String symbol = square == null ? null : square.getString("tile_symbol", null);
		if (symbol == null) {
			return false;
		}
		int local = (direction + square.getInt("rotation")) % 4;
		for (JsonValue type = world.get("tiles").child; type != null; type = type.next) {
			if (type.getString("symbol").equals(symbol)) {
				for (JsonValue exit = type.get("exits").child; exit != null; exit = exit.next) {
					if (exit.asInt() == local) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static int directionBetween(int fromX, int fromY, int toX, int toY) {
		if (Math.abs(toX - fromX) + Math.abs(toY - fromY) != 1) {
			return -1;
		}
		return toY > fromY ? 0 : toX > fromX ? 1 : toY < fromY ? 2 : 3;
	}

	private JsonValue monsterAt(State state, int x, int y) {
		for (JsonValue monster : state.monsters.values()) {
			if (monster.getInt("x") == x && monster.getInt("y") == y && monster.getInt("current_health") > 0) {
				return monster;
			}
		}
		return null;
	}

	private JsonValue dungeonUpdate(State state, Object... fields) {
		JsonValue update = object("class", "Dungeon", "id", state.dungeon.getInt("id"));
		for (int i = 0; i < fields.length; i += 2) {
			put(update, (String) fields[i], fields[i + 1]);
		}
		return update;
	}

	static String updates(List<JsonValue> updated, List<JsonValue> deleted) {
		return sync(updated, deleted).toJson(JsonWriter.OutputType.json);
	}

	private int nextTurn(State state) {
		int turn = state.dungeon.getInt("turn") + 1;
		put(state.dungeon, "turn", turn);
		return turn;
	}

	private GameServer.Response move(GameServer.Request request) {
		State state = running(request);
		if (state == null || state.combat != null) {
			return error(400, "You cannot move now.");
		}
		GameServer.Account account = request.account;
		JsonValue pc = account.characters.get(state.dungeon.getInt("pc_id"));
		int x = request.getInt("x");
		int y = request.getInt("y");
		int direction = directionBetween(pc.getInt("x"), pc.getInt("y"), x, y);
		if (direction < 0 || !hasExit(state, pc.getInt("x"), pc.getInt("y"), direction)
				|| !hasExit(state, x, y, (direction + 2) % 4)) {
			return error(400, "There is no passage that way.");
		}
		return json(200, moveHero(account, state, x, y));
	}

	/** Puts the hero on the square: a monster there starts a fight, the exit ends the dungeon. */
	private JsonValue moveHero(GameServer.Account account, State state, int x, int y) {
		JsonValue pc = account.characters.get(state.dungeon.getInt("pc_id"));
		put(pc, "x", x);
		put(pc, "y", y);
		int turn = nextTurn(state);

		List<JsonValue> updated = new ArrayList<>();
		updated.add(object("class", "Character", "id", pc.getInt("id"), "x", x, "y", y));
		List<JsonValue> after = new ArrayList<>();
		JsonValue monster = monsterAt(state, x, y);
		if (monster != null) {
			state.combat = object("id", server.nextId(), "pc_id", pc.getInt("id"), "opponent_id", monster.getInt("id"), "round", 1);
			put(state.dungeon, "combat", state.combat);
			after.add(dungeonUpdate(state, "turn", turn, "combat", copy(state.combat)));
		} else {
			after.add(dungeonUpdate(state, "turn", turn));
		}
		List<JsonValue> actions = new ArrayList<>();
		actions.add(object("class", "MoveAction", "entity_id", pc.getInt("id"), "x", x, "y", y,
				"updates", updates(after, new ArrayList<>())));
		JsonValue exit = state.definition.get("exit");
		if (monster == null && x == exit.getInt("x") && y == exit.getInt("y")) {
			actions.add(gameOver(account, state, true, updated));
		} else {
			actions.add(object("class", "NextTurnAction", "turn", turn));
		}
		JsonValue response = sync(updated, new ArrayList<>());
		put(response, "actions", array(actions));
		return response;
	}

	private GameServer.Response place(GameServer.Request request) {
		State state = running(request);
		if (state == null || state.combat != null) {
			return error(400, "You cannot place a tile now.");
		}
		int x = request.getInt("x");
		int y = request.getInt("y");
		int index = request.getInt("index");
		int rotation = request.getInt("rotation");
		JsonValue hand = state.dungeon.get("hand");
		JsonValue square = square(state, x, y);
		if (index < 0 || index >= hand.size || hand.get(index).isNull() || square == null
				|| square.getString("tile_symbol", null) != null || rotation < 0 || rotation > 3) {
			return error(400, "The tile cannot go there.");
		}
		int tileId = hand.get(index).getInt("tile_id");
		String symbol = null;
		for (Map.Entry<String, Integer> entry : state.tileIds.entrySet()) {
			if (entry.getValue() == tileId) {
				symbol = entry.getKey();
			}
		}
		put(square, "tile_symbol", symbol);
		put(square, "rotation", rotation);
		boolean joins = false;
		for (int direction = 0; direction < 4; direction++) {
			int nx = x + (direction == 1 ? 1 : direction == 3 ? -1 : 0);
			int ny = y + (direction == 0 ? 1 : direction == 2 ? -1 : 0);
			joins |= hasExit(state, x, y, direction) && hasExit(state, nx, ny, (direction + 2) % 4);
		}
		if (!joins) {
			square.remove("tile_symbol");
			return error(400, "The tile does not join a passage.");
		}

		List<JsonValue> cards = new ArrayList<>();
		for (int i = 0; i < hand.size; i++) {
			cards.add(i == index ? drawTile(state) : copy(hand.get(i)));
		}
		JsonValue newHand = array(cards);
		put(state.dungeon, "hand", newHand);
		int turn = nextTurn(state);

		List<JsonValue> squareUpdate = new ArrayList<>();
		squareUpdate.add(object("class", "Square", "id", square.getInt("id"), "tile_id", tileId, "rotation", rotation));
		List<JsonValue> actions = new ArrayList<>();
		actions.add(object("class", "PlaceTileAction", "x", x, "y", y, "tile_id", tileId, "rotation", rotation,
				"updates", updates(squareUpdate, new ArrayList<>())));
		actions.add(object("class", "NextTurnAction", "turn", turn));
		List<JsonValue> updated = new ArrayList<>();
		updated.add(dungeonUpdate(state, "hand", copy(newHand), "turn", turn));
		JsonValue response = sync(updated, new ArrayList<>());
		put(response, "actions", array(actions));
		return json(200, response);
	}

	//----- Cheats -----//

	GameServer.Response forceDraw(GameServer.Request request) {
		State state = request.account.dungeons;
		Integer tile = state.tileIds.get(request.get("tile"));
		if (state.dungeon == null || tile == null) {
			return error(400, "No dungeon, or no such tile.");
		}
		List<JsonValue> cards = new ArrayList<>();
		JsonValue hand = state.dungeon.get("hand");
		for (int i = 0; i < hand.size; i++) {
			cards.add(i == 0 ? object("tile_id", tile, "hidden_tile_models", array(new ArrayList<>()), "sprites", array(new ArrayList<>())) : copy(hand.get(i)));
		}
		put(state.dungeon, "hand", array(cards));
		List<JsonValue> updated = new ArrayList<>();
		updated.add(dungeonUpdate(state, "hand", array(cards)));
		return json(200, sync(updated, new ArrayList<>()));
	}

	GameServer.Response trash(GameServer.Request request) {
		State state = request.account.dungeons;
		if (state.dungeon == null) {
			return error(400, "Not in a dungeon.");
		}
		JsonValue reward = object("class", "TrashReward", "currency", "gold", "amount", 5, "name", "Old boot",
				"subject", "", "icon", "treasure_coin", "rarity", "common", "image", null);
		state.dungeon.get("rewards").addChild(copy(reward));
		List<JsonValue> drop = new ArrayList<>();
		drop.add(dungeonUpdate(state, "rewards", copy(state.dungeon.get("rewards"))));
		List<JsonValue> actions = new ArrayList<>();
		actions.add(object("class", "DropRewardAction", "target_type", 0, "target_id", state.dungeon.getInt("pc_id"),
				"reward", reward, "updates", updates(drop, new ArrayList<>())));
		return actions(new ArrayList<>(), actions);
	}

	private GameServer.Response actions(List<JsonValue> updated, List<JsonValue> actions) {
		JsonValue response = sync(updated, new ArrayList<>());
		put(response, "actions", array(actions));
		return json(200, response);
	}

	GameServer.Response complete(GameServer.Request request) {
		State state = running(request);
		if (state == null) {
			return error(404, "No such dungeon.");
		}
		List<JsonValue> updated = new ArrayList<>();
		List<JsonValue> actions = new ArrayList<>();
		actions.add(gameOver(request.account, state, Boolean.parseBoolean(request.get("win")), updated));
		return actions(updated, actions);
	}

	GameServer.Response jump(GameServer.Request request) {
		State state = request.account.dungeons;
		if (state.dungeon == null || state.combat != null || square(state, request.getInt("x"), request.getInt("y")) == null) {
			return error(400, "The hero cannot jump there now.");
		}
		return json(200, moveHero(request.account, state, request.getInt("x"), request.getInt("y")));
	}

	GameServer.Response kill(GameServer.Request request) {
		State state = request.account.dungeons;
		JsonValue monster = state.monsters.get(request.getInt("id"));
		if (monster == null || state.combat != null) {
			return error(400, "No such monster, or a fight is on.");
		}
		put(monster, "current_health", 0);
		List<JsonValue> actions = new ArrayList<>();
		dropChest(state, monster, actions);
		return actions(new ArrayList<>(), actions);
	}

	GameServer.Response spawn(GameServer.Request request) {
		State state = request.account.dungeons;
		JsonValue template = world.get("monsters").get(request.get("symbol"));
		int x = request.getInt("x");
		int y = request.getInt("y");
		if (state.dungeon == null || template == null || square(state, x, y) == null) {
			return error(400, "No dungeon, no such monster, or not on the board.");
		}
		JsonValue monster = copy(template);
		int id = server.nextId();
		put(monster, "id", id);
		put(monster, "x", x);
		put(monster, "y", y);
		state.monsters.put(id, monster);
		state.dungeon.get("npcs").addChild(copy(monster));
		List<JsonValue> updated = new ArrayList<>();
		updated.add(tagged("Character", monster));
		updated.add(object("class", "AddToRefArray", "owner", object("class_name", "Dungeon", "id", state.dungeon.getInt("id")),
				"array", "npcs", "value", object("class_name", "Character", "id", id)));
		List<JsonValue> actions = new ArrayList<>();
		actions.add(object("class", "DelayAction", "duration", 0.3));
		return actions(updated, actions);
	}

	//----- Combat -----//

	private GameServer.Response combatRound(GameServer.Request request) {
		GameServer.Account account = request.account;
		State state = account.dungeons;
		if (state.combat == null || state.combat.getInt("id") != request.getInt("id")) {
			return error(400, "There is no such fight.");
		}
		JsonValue pc = account.characters.get(state.combat.getInt("pc_id"));
		JsonValue monster = state.monsters.get(state.combat.getInt("opponent_id"));
		List<JsonValue> actions = new ArrayList<>();
		List<JsonValue> updated = new ArrayList<>();

		JsonValue last = attack(state, pc, monster, actions);
		if (monster.getInt("current_health") > 0) {
			last = attack(state, monster, pc, actions);
		}
		int round = state.combat.getInt("round") + 1;
		boolean over = pc.getInt("current_health") <= 0 || monster.getInt("current_health") <= 0;
		List<JsonValue> after = new ArrayList<>();
		List<JsonValue> deleted = new ArrayList<>();
		if (over) {
			after.add(dungeonUpdate(state, "combat", null));
			deleted.add(object("class_name", "Combat", "id", state.combat.getInt("id")));
			state.combat = null;
			put(state.dungeon, "combat", null);
		} else {
			put(state.combat, "round", round);
			after.add(object("class", "Combat", "id", state.combat.getInt("id"), "round", round));
		}
		JsonValue lastUpdates = new JsonReader().parse(last.getString("updates"));
		for (JsonValue value : after) {
			lastUpdates.get("updated_objects").addChild(value);
		}
		for (JsonValue value : deleted) {
			lastUpdates.get("deleted_objects").addChild(value);
		}
		put(last, "updates", lastUpdates.toJson(JsonWriter.OutputType.json));

		if (monster.getInt("current_health") <= 0) {
			dropChest(state, monster, actions);
		} else if (pc.getInt("current_health") <= 0) {
			actions.add(gameOver(account, state, false, updated));
		}
		JsonValue response = sync(updated, new ArrayList<>());
		put(response, "actions", array(actions));
		return json(200, response);
	}

	/** A slain monster leaves the board and drops a chest with gold by its strength. */
	private void dropChest(State state, JsonValue monster, List<JsonValue> actions) {
		{
			List<JsonValue> contents = new ArrayList<>();
			contents.add(object("class", "CurrencyReward", "currency", "gold", "amount", monster.getInt("max_health") * 2));
			JsonValue reward = object("class", "TreasureChestReward", "name", monster.getString("name"), "subject", "",
					"icon", "treasure_chest", "multiplier", 1, "image", null, "rewards", array(contents));
			state.dungeon.get("rewards").addChild(copy(reward));
			List<JsonValue> drop = new ArrayList<>();
			drop.add(dungeonUpdate(state, "rewards", copy(state.dungeon.get("rewards"))));
			List<JsonValue> gone = new ArrayList<>();
			gone.add(object("class_name", "Character", "id", monster.getInt("id")));
			state.monsters.remove(monster.getInt("id"));
			removeNpc(state, monster.getInt("id"));
			actions.add(object("class", "DropRewardAction", "target_type", 0, "target_id", monster.getInt("id"),
					"reward", reward, "updates", updates(drop, gone)));
		}
	}

	/** One blow: damage less armor, at least one. */
	private JsonValue attack(State state, JsonValue attacker, JsonValue target, List<JsonValue> actions) {
		int damage = Math.max(1, attacker.getInt("damage") - target.getInt("armor"));
		int health = Math.max(0, target.getInt("current_health") - damage);
		put(target, "current_health", health);
		List<JsonValue> updated = new ArrayList<>();
		updated.add(object("class", "Character", "id", target.getInt("id"), "current_health", health));
		JsonValue action = object("class", "CombatRoundAction", "attacker_id", attacker.getInt("id"),
				"target_id", target.getInt("id"), "updates", updates(updated, new ArrayList<>()));
		actions.add(action);
		return action;
	}

	private void removeNpc(State state, int id) {
		JsonValue npcs = state.dungeon.get("npcs");
		for (int i = 0; i < npcs.size; i++) {
			if (npcs.get(i).getInt("id") == id) {
				npcs.remove(i);
				return;
			}
		}
	}

	//----- Items -----//

	private GameServer.Response useItem(GameServer.Request request) {
		GameServer.Account account = request.account;
		JsonValue item = account.items.get(request.getInt("id"));
		State state = account.dungeons;
		if (item == null || item.getInt("quantity") <= 0) {
			return error(400, "You have none left.");
		}
		if (state.dungeon == null) {
			return error(400, "Potions can only be used in a dungeon.");
		}
		JsonValue pc = account.characters.get(state.dungeon.getInt("pc_id"));
		put(item, "quantity", item.getInt("quantity") - 1);
		put(pc, "current_health", Math.min(pc.getInt("max_health"), pc.getInt("current_health") + item.getInt("heal")));
		List<JsonValue> updated = new ArrayList<>();
		updated.add(object("class", "Item", "id", item.getInt("id"), "quantity", item.getInt("quantity")));
		updated.add(object("class", "Character", "id", pc.getInt("id"), "current_health", pc.getInt("current_health")));
		return json(200, sync(updated, new ArrayList<>()));
	}

	//----- The end -----//

	private GameServer.Response quit(GameServer.Request request) {
		State state = running(request);
		if (state == null) {
			return error(404, "No such dungeon.");
		}
		List<JsonValue> updated = new ArrayList<>();
		List<JsonValue> actions = new ArrayList<>();
		actions.add(gameOver(request.account, state, false, updated));
		JsonValue response = sync(updated, new ArrayList<>());
		put(response, "actions", array(actions));
		return json(200, response);
	}

	/**
	 * Ends the dungeon. A win earns stars by the turns taken, the gold picked up and the dungeon's
	 * reward, and opens the next dungeon; a loss offers to play it again.
	 */
	private JsonValue gameOver(GameServer.Account account, State state, boolean won, List<JsonValue> updated) {
		int dungeonId = state.dungeon.getInt("archetype_id");
		JsonValue record = history(account, dungeonId);
		JsonValue definition = state.definition;
		int stars = 0;
		List<JsonValue> rewards = new ArrayList<>();
		if (won) {
			int turns = state.dungeon.getInt("turn");
			stars = turns <= 12 ? 3 : turns <= 20 ? 2 : 1;
			int gold = definition.getInt("reward_gold");
			rewards.add(object("class", "CurrencyReward", "currency", "gold", "amount", gold));
			for (JsonValue found = state.dungeon.get("rewards").child; found != null; found = found.next) {
				rewards.add(copy(found));
				if (found.has("rewards")) {
					for (JsonValue reward = found.get("rewards").child; reward != null; reward = reward.next) {
						gold += reward.getInt("amount");
					}
				} else {
					gold += found.getInt("amount");
				}
			}
			put(account.player, "gold", account.player.getInt("gold") + gold);
			put(record, "wins", record.getInt("wins") + 1);
			// A tournament run's stars count toward the player's tournament score.
			if (state.dungeon.getInt("campaign_id") == world.get("tournament").getInt("campaign_id")) {
				put(account.player, "tournament_score", account.player.getInt("tournament_score", 0) + stars);
			}
			put(record, "stars", Math.max(stars, record.getInt("stars")));
		} else {
			put(record, "losses", record.getInt("losses") + 1);
		}
		put(state.dungeon, "stars", stars);
		updated.add(dungeonUpdate(state, "stars", stars));

		int next = won ? definition.getInt("next") : dungeonId;
		JsonValue action = object("class", "GameOverAction", "stars", stars, "rewards", array(rewards),
				"next_dungeon_id", next,
				"next_dungeon_cost", next == 0 ? null : copy(world.get("dungeons").get(String.valueOf(next)).get("cost")));
		if (!won) {
			put(action, "defeat_icon", object("path", "assets/defeat.png", "version", "1"));
			put(action, "defeat_action", "Defeated in");
			put(action, "defeat_name", definition.getString("name"));
			put(action, "defeat_subject", "Try again?");
		}
		put(account.player, "current_dungeon_id", 0);
		List<JsonValue> after = new ArrayList<>();
		after.add(tagged("Player", server.playerState(account)));
		after.add(tagged("DungeonHistory", history(account, dungeonId)));
		if (won && next != 0) {
			after.add(tagged("DungeonHistory", history(account, next)));
		}
		if (won && record.getInt("wins") == 1 && account.rateUsDeclined == null) {
			after.add(object("class", "RateUsRequest"));
		}
		List<JsonValue> deleted = new ArrayList<>(Arrays.asList(object("class_name", "Dungeon", "id", state.dungeon.getInt("id"))));
		put(action, "updates", updates(after, deleted));
		state.dungeon = null;
		state.combat = null;
		return action;
	}
}
