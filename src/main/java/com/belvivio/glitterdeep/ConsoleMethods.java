/*
 * Console commands for development and testing, each a public static method that takes the typed
 * arguments and returns either a message or a Deferred that later yields one. registerCoreMethods
 * and registerGameMethods bind command names, usage text and descriptions to these methods by
 * method-name strings. Most game commands call an admin cheat endpoint on the server connection
 * and turn the response into text in a callback. Failures arrive there as a Throwable whose
 * message is returned instead. Successful responses often push an ActionResultState overlay on the
 * current BoardScene so the board plays out the result.
 */
package com.belvivio.glitterdeep;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.Level;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.core.World.RenderFlag;
import com.belvivio.glitterdeep.state.ActionResultState;
import com.belvivio.glitterdeep.net.Character;
import com.belvivio.glitterdeep.net.Dungeon;
import com.belvivio.glitterdeep.net.Item;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.RateUsRequest;
import com.belvivio.glitterdeep.net.Reward;
import com.belvivio.glitterdeep.net.Sprite;
import com.belvivio.glitterdeep.net.actions.ActionResponse;
import com.belvivio.glitterdeep.net.actions.DropRewardAction;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.GameHudScreen;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.glitterdeep.ui.ShopScreen;
import com.belvivio.glitterdeep.ui.SplashScreen;
import com.belvivio.glitterdeep.ui.TipScreen;
import com.belvivio.glitterdeep.ui.WaitScreen;
import com.belvivio.net.SyncResponse;
import com.belvivio.ui.screens.Screen;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.Log.LogLevel;
import com.belvivio.util.Preferences;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

import java.util.Arrays;

/**
 * Holds only static state: a counter for debug particle names and a flag that stops game commands
 * from being registered twice.
 */
public class ConsoleMethods {

	/**
	 * Grows by one per particle command, so names stay unique for the process: debug_0, then
	 * debug_1, and so on.
	 */
	private static int nextParticleId = 0;
	
	/**
	 * Set by registerGameMethods on its first run; any later call sees true and returns at once.
	 */
	public static boolean gameMethodsRegistered = false;
	
	
	/**
	 * Expects entity id, particle name and bone. An id that is not an integer throws
	 * NumberFormatException before any lookup. The system is played only after the Deferred from
	 * addParticleSystem fires, because the callback runs when it completes.
	 */
	public static Object addParticle(String[] args) {
		if (args.length != 3) {
			return ConsoleManager.help("particle");
		}
		
		int eid = Integer.valueOf(args[0]);
		final Entity entity = World.getInstance().findEntity(eid);
		if (entity == null) {
			return "Entity not found: " + eid;
		}					

		// The counter is read and then incremented, so the first call uses debug_0 and leaves the
		// counter at 1.
		final String particleName = "debug_" + nextParticleId++;
		Deferred deferred = entity.addParticleSystem(particleName, args[1], args[2], true);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				entity.playParticle(particleName);
				return "Particle system added: " + particleName;
			}
		});
		
		return deferred;
	}
	
	/**
	 * Joins every argument with a trailing space, so "alert hello world" shows "hello world ".
	 * With no arguments the dialog text is empty.
	 */
	public static Object alert(String[] args) {
		StringBuilder sb = new StringBuilder();
		for (String arg : args) {
			sb.append(arg).append(' ');
		}
		
		ConfirmScreen.showError(sb.toString()); 
		
		return "Dialog shown.";
	}
	
	/**
	 * No arguments lists every setting. Two arguments either delete a setting ("clear name") or
	 * store one. Any other count returns an error string that echoes the arguments.
	 */
	public static Object config(String[] args) {
		String output;
		
		if (args.length == 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("All Settings:\n");
			for (ObjectMap.Entry<String, String> entry : BaseGame.getInstance().getSettings().getAll().entries()) {
				sb.append("  ");
				sb.append(entry.key).append(" = ");
				// A password value is masked with one x per character, so a six-letter value
				// prints as xxxxxx.
				if ("password".equals(entry.key)) {
					for (int i = 0; i < entry.value.length(); i++) {
						sb.append('x');
					}
				} else {
					sb.append(entry.value);
				}
				sb.append("\n");
			}
			output = sb.toString();
			
		} else if (args.length == 2) {
			// Because "clear" is checked first, a setting literally named clear cannot be set with
			// this two-argument form.
			if ("clear".equals(args[0])) {
				BaseGame.getInstance().getSettings().remove(args[1]);
				output = GameUtils.format("Setting {0} deleted.", args[1]);
			} else {
				String key = args[0];
				String value = args[1];
				// Any case of true or false is stored as a boolean, so "TRUE" stores true. Every
				// other value, numbers included, is stored as a string.
				if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
					BaseGame.getInstance().getSettings().putBoolean(key, Boolean.parseBoolean(value));
				} else {
					BaseGame.getInstance().getSettings().putString(key, value);
				}		
				output = GameUtils.format("{0} = {1}", args[0], args[1]);
			}			
		} else {
			output = "Unknown config arguments: " + Arrays.toString(args);
		}
		
		return output;
		
	}
	
	/**
	 * The exception is thrown inside a task run by postDelayed, not in the console call, so the
	 * console still returns its message. The crash happens later, on whatever runs delayed tasks.
	 */
	public static Object crash(String[] args) {
		BaseGame.getInstance().postDelayed(3, new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException("Test crash.");
			}
		});
		return "Will crash in 3 seconds...";
	}
	
	/**
	 * The debug menu is enabled first. The event is then fired after a 0.1 delay on whichever
	 * screen is active at that moment, cast to Screen.
	 */
	public static Object fireUIEvent(String[] args) {
		if (args.length != 1) {
			return ConsoleManager.help("uievent");
		}
		
		final String eventName = args[0];		
		((GlitterdeepApp) BaseGame.getInstance()).enableDebugMenu();		
		BaseGame.getInstance().postDelayed(0.1f, new Runnable() {
			@Override
			public void run() {
				((Screen) BaseGame.getInstance().getScreenManager().getActiveScreen()).fireEvent(eventName);				
			}
		});
		
		return GameUtils.format("Firing UI event: {0}.", eventName);
	}
	
	/**
	 * Asks the server to put the named tile into the hand. On success it reads the first hand
	 * entry of the current dungeon and loads the model of each of its sprites.
	 */
	public static Object forceDraw(String[] args) {
		if (args.length != 1) {
			return ConsoleManager.help("draw");
		}
		
		final String tileSymbol = args[0];		
		Deferred deferred = BaseGame.getInstance().getServerConnection().request(
				"admin/cheats/force_draw", SyncResponse.class, "GET", "tile", tileSymbol);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String msg = null;
				if (res instanceof Throwable) {
					msg = ((Throwable) res).getMessage();
				} else {
					Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
					Dungeon dungeon = player.getCurrentDungeon();
					Array<Deferred<Model>> deferredModels = new Array<Deferred<Model>>();
					// Only index 0 of the hand is read, so this assumes the drawn tile sits first.
					// An empty hand or a missing current dungeon fails here.
					for (Sprite sprite : dungeon.hand.get(0).sprites) {
						deferredModels.add(BaseGame.getInstance().loadAsset(sprite.model, Model.class));
					}
					
					// The hand is rebuilt only after every model load has finished, so buildHand
					// never sees unloaded models. The console message below is returned without
					// waiting for that.
					DeferredAll deferredAll = new DeferredAll(deferredModels);
					deferredAll.addCallback(new Callback() {						
						@Override
						public Object call(Object res, Object... params) {
							GameHudScreen screen = BaseGame.getInstance().getScreenManager().findScreen(GameHudScreen.class);
							screen.buildHand();
							return null;
						}
					});
					
					msg = GameUtils.format("Tile {0} drawn into hand.", tileSymbol);
				}
				
				return msg;
			}
		});
		return deferred;
	}
	
	/**
	 * Calls the trash cheat and shows the resulting action on the board.
	 */
	public static Object forceDropTrash(String[] args) {
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().request("admin/cheats/trash", ActionResponse.class, "GET");
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if (res instanceof Throwable) {
					output = ((Throwable) res).getMessage();
				} else {
					((GlitterdeepApp) BaseGame.getInstance()).enableDebugMenu();					
					ActionResponse response = (ActionResponse) res;
					// The response's first action is cast to DropRewardAction and its reward to
					// TrashReward. Any other shape throws ClassCastException inside the callback.
					DropRewardAction action = (DropRewardAction) response.actions.get(0);
					Reward.TrashReward reward = (Reward.TrashReward) action.reward;					
					// Fills the placeholders in order with the reward's name, its localized
					// currency string and its amount.
					output = GameUtils.format("Dropped {0} worth {1} {2}", 
							reward.name, reward.currency.toLocalizedString(), reward.amount);
					BoardScene scene = (BoardScene) World.getInstance();					
					scene.pushOverlay(new ActionResultState(scene, response));					
				}
				return output;
			}
		});
		return deferred;
	}
	
	/**
	 * Shared body of the win and lose commands. It needs a current dungeon, whose id is sent with
	 * the win flag. Without one it returns a message and sends nothing.
	 */
	public static Object forceDungeonComplete(final boolean win) {
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
		Dungeon dungeon = player.getCurrentDungeon();
		if (dungeon == null) {
			return "Player does not appear to currently be in a dungeon.";
		}
		
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().request(
				"admin/cheats/complete_dungeon", ActionResponse.class, "GET", "id", dungeon.id, "win", win);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String msg;
				if (res instanceof Throwable) {
					msg = ((Throwable) res).getMessage();
				} else {
					BoardScene scene = (BoardScene) World.getInstance();
					ActionResponse response = (ActionResponse) res;	
					// A response with actions plays them in a result overlay. A null or empty
					// action list instead pops the top overlay from the scene.
					if (response.actions != null && response.actions.size > 0) {
						scene.pushOverlay(new ActionResultState(scene, response));
					} else {
						scene.popOverlay();
					}
					msg = "Dungeon completed";
				}
				return msg;
			}
		});
		return deferred;
	}
	
	/**
	 * Console entry point for "lose", which ignores its arguments.
	 */
	public static Object forceDungeonLose(String[] args) {	
		return forceDungeonComplete(false);
	}
	
	/**
	 * Console entry point for "win", which ignores its arguments.
	 */
	public static Object forceDungeonWin(String[] args) {
		return forceDungeonComplete(true);
	}
	
	/**
	 * Reports the visibility state that toggleFps returns.
	 */
	public static Object fps(String[] args) {
		return GameUtils.format("FPS visible: {0}", BaseGame.getInstance().toggleFps());
	}
	
	/**
	 * Builds a text listing of the local Player's items, one line each, with name and id.
	 */
	private static String getInventory() {
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
		StringBuilder sb = new StringBuilder();
		sb.append("Inventory:\n");
		for (Item item : player.items) {
			sb.append("  ").append(item.name).append(" [id: ").append(item.id).append("]");
			// A quantity of 1 or less is left off, so a single item shows as "name [id: 7]", while
			// three show as "name [id: 7] x 3".
			if (item.quantity > 1) {
				sb.append(" x ").append(GameUtils.localize(item.quantity));
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Uses requestSync with no response class, and on success only reports a fixed message.
	 */
	public static Object heal(String[] args) {
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().requestSync("admin/cheats/heal", "GET");
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if (res instanceof Throwable) {
					output = ((Throwable) res).getMessage();					
				} else {
					output = "All player characters restored to full health.";
				}
				
				return output;
			}
		});
		return deferred;
	}
	
	public static Object inventory(String[] args) {
		return getInventory();
	}
	
	/**
	 * Quantity defaults to 1, so "item key" grants one and "item key 5" grants five. A quantity
	 * that is not an integer throws NumberFormatException before the request. Extra arguments
	 * beyond two are ignored.
	 */
	public static Object item(String[] args) {
		if (args.length < 1) {
			return ConsoleManager.help("item");
		}
		
		String symbol = args[0];
		int quantity = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().requestSync(
				"admin/cheats/give_item", "GET", 
				"item", symbol,
				"quantity", quantity);
		
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if (res instanceof Throwable) {
					output = ((Throwable) res).getMessage();					
				} else {
					// On success the reply is the inventory as read from the local Player when the
					// callback runs.
					output = getInventory();
				}
				
				return output;
			}
		});
		
		return deferred;
	}
	
	/**
	 * Both coordinates must parse as integers. They are captured as finals so the callback can
	 * echo them, as in "Jumped to 3, 4.".
	 */
	public static Object jump(String[] args) {
		if (args.length != 2) {
			return ConsoleManager.help("jump");
		}
		
		final int x = Integer.valueOf(args[0]);
		final int y = Integer.valueOf(args[1]);
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().request(
				"admin/cheats/jump", ActionResponse.class, "GET", "x", x, "y", y);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String msg = null;
				if (res instanceof Throwable) {
					msg = ((Throwable) res).getMessage();
				} else {
					((GlitterdeepApp) BaseGame.getInstance()).enableDebugMenu();					
					ActionResponse response = (ActionResponse) res;					
					BoardScene scene = (BoardScene) World.getInstance();					
					scene.pushOverlay(new ActionResultState(scene, response));
					msg = GameUtils.format("Jumped to {0}, {1}.", x, y);
				}
				return msg;
			}
		});
		return deferred;
	}
	
	/**
	 * The id must be an integer. It is sent to the server as is, and the resulting actions are
	 * played on the board.
	 */
	public static Object kill(String[] args) {
		if (args.length != 1) {
			return ConsoleManager.help("kill");
		}
		
		final int eid = Integer.valueOf(args[0]);		
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().request(
				"admin/cheats/kill", ActionResponse.class, "GET", "id", eid);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String msg = null;
				if (res instanceof Throwable) {
					msg = ((Throwable) res).getMessage();
				} else {					
					ActionResponse response = (ActionResponse) res;
					
					BoardScene scene = (BoardScene) World.getInstance();					
					scene.pushOverlay(new ActionResultState(scene, response));
					msg = GameUtils.format("Killed entity {0}.", eid);
				}
				return msg;
			}
		});
		return deferred;
	}
	
	public static Object logAssets(String[] args) {
		BaseGame.getInstance().logAssetRefCounts();
		return "See log for output.";
	}
	
	/**
	 * The name is upper-cased before the enum lookup, so "debug" selects DEBUG. A name that is not
	 * a LogLevel constant makes valueOf throw IllegalArgumentException.
	 */
	public static Object logLevel(String[] args) {
		String output;
		if (args.length != 1) {
			output = ConsoleManager.help("log");
		} else {
			LogLevel level = LogLevel.valueOf(args[0].toUpperCase());
			Log.setLevel(level);
			output = "Log Level: " + level;
		}
		
		return output;
	}
	
	/**
	 * Runs after a successful account reset. The screen stack is popped back to the splash screen
	 * before all deserialized objects are disposed.
	 */
	private static void onResetComplete() {
		BaseGame.getInstance().getScreenManager().popToScreen(SplashScreen.class);
		BaseGame.getInstance().getDeserializer().disposeAll();
	}
	
	public static Object profile(String[] args) {
		return GameUtils.format("GL Profiler visible: {0}", BaseGame.getInstance().toggleProfiler());
	}
	
	/**
	 * Creates a RateUsRequest and calls postLoad on it directly.
	 */
	public static Object rateUs(String[] args) {
		new RateUsRequest().postLoad();
		return "Rate Us triggered.";
	}
	
	/**
	 * Registers commands that are not game commands, each mapping a console name, usage,
	 * description and the method name in this class. Method names are given as strings, so
	 * renaming a method here means changing its string too.
	 */
	public static void registerCoreMethods() {
		ConsoleManager.registerFunction("assets", "assets", "Log loaded asset info.", ConsoleMethods.class, "logAssets");
		ConsoleManager.registerFunction("config", "config [ - | <name> <value> | clear <name> ]", 
				"List config settings or set a config setting.", ConsoleMethods.class, "config");
		ConsoleManager.registerFunction("log", "log [debug | info | warning | error]", "Set the log level.", 
				ConsoleMethods.class, "logLevel");		
		ConsoleManager.registerFunction("music", "music <volume>", "Set the music volume.", 
				ConsoleMethods.class, "volumeMusic");
		ConsoleManager.registerFunction("profile", "profile", "Toggle display of GL profiler stats.", 
				ConsoleMethods.class, "profile");
		ConsoleManager.registerFunction("sfx", "sfx <volume>", "Set the sound effects volume.", 
				ConsoleMethods.class, "volumeSfx");		
		ConsoleManager.registerFunction("vegas", "vegas", "Wipe all accounts and restart.", 
				ConsoleMethods.class, "vegas");
	}
	
	/**
	 * Registers the game commands once per process. The flag is set before registering, so a
	 * repeat call does nothing. Any new command needs its method name string to match a public
	 * static method above.
	 */
	public static void registerGameMethods() {
		if (gameMethodsRegistered) {
			return;
		}
		gameMethodsRegistered = true;
		
		ConsoleManager.registerFunction("alert", "alert [message]", "Show the specified message in a standard dialog.", 
				ConsoleMethods.class, "alert");
		ConsoleManager.registerFunction("bars", "bars [ on | off ]", "Turn visibility of stat bars on or off.", 
				ConsoleMethods.class, "statBars");
		ConsoleManager.registerFunction("crash", "crash", "Test crash handling by forcing a crash.", 
				ConsoleMethods.class, "crash");
		ConsoleManager.registerFunction("draw", "draw <tile instance symbol>", 
				"Force draw specified tile instance into hand.", 
				ConsoleMethods.class, "forceDraw");	
		ConsoleManager.registerFunction("energy", "energy <value>", "Set player energy.", 
				ConsoleMethods.class, "setEnergy");
		ConsoleManager.registerFunction("fps", "fps", "Toggle display of FPS.", 
				ConsoleMethods.class, "fps");
		ConsoleManager.registerFunction("dungeon", "dungeon <symbol>", "Force play a specific dungeon.", 
				ConsoleMethods.class, "startDungeon");
		ConsoleManager.registerFunction("gems", "gems <value>", "Set player gems.", 
				ConsoleMethods.class, "setGems");
		ConsoleManager.registerFunction("gold", "gold <value>", "Set player gold.", 
				ConsoleMethods.class, "setGold");
		ConsoleManager.registerFunction("heal", "heal", "Restore all player's characters to full heatlh.", 
				ConsoleMethods.class, "heal");
		ConsoleManager.registerFunction("inventory", "inventory", "List all items in inventory.", 
				ConsoleMethods.class, "inventory");
		ConsoleManager.registerFunction("item", "item <symbol> <quantity>", "Grant player specified item.", 
				ConsoleMethods.class, "item");
		ConsoleManager.registerFunction("jump", "jump <x> <y>", "Jump player to specified coordinates.", 
				ConsoleMethods.class, "jump");
		ConsoleManager.registerFunction("kill", "kill <id>", "Kill entity with given id.", 
				ConsoleMethods.class, "kill");
		ConsoleManager.registerFunction("lose", "lose", "Force lose the current dungeon.", 
				ConsoleMethods.class, "forceDungeonLose");
		ConsoleManager.registerFunction("particle", "particle <eid> <pfx> <bone>", "Adds a particle system to the given entity.", 
				ConsoleMethods.class, "addParticle");
		ConsoleManager.registerFunction("rate", "rate", "Trigger Rate Us flow.", 
				ConsoleMethods.class, "rateUs");
		ConsoleManager.registerFunction("reloadscene", "reloadscene", "Reload scene data.", 
				ConsoleMethods.class, "reloadScene");
		ConsoleManager.registerFunction("render", "render [ - | flag ]", 
				"Display render flags or toggle a render flag.", ConsoleMethods.class, "renderFlags");
		ConsoleManager.registerFunction("reset", "reset", "Reset account to new account state.", 
				ConsoleMethods.class, "resetAccount");
		ConsoleManager.registerFunction("select", "select <building_name>", 
				"Toggles selection of the specified building.", ConsoleMethods.class, "selectBuilding");
		ConsoleManager.registerFunction("shop", "shop <symbol>", 
				"Open the specified shop UI.", ConsoleMethods.class, "showShop");
		ConsoleManager.registerFunction("spawn", "spawn <symbol> <x> <y>", 
				"Spawn a monster at the given location.", ConsoleMethods.class, "spawn");
		ConsoleManager.registerFunction("swoop", "swoop [ in | out ]", 
				"Swoop the camera into or out of combat mode.", ConsoleMethods.class, "swoopCamera");
		ConsoleManager.registerFunction("stats", "stats <id>", 
				"Reports stats of specified character (player if no id given).", ConsoleMethods.class, "stats");
		ConsoleManager.registerFunction("tip", "tip <event_name>", "Force fire a tip by event name.", 
				ConsoleMethods.class, "tip");
		ConsoleManager.registerFunction("trash", "trash", "Force drop trash in current dungeon.", 
				ConsoleMethods.class, "forceDropTrash");
		ConsoleManager.registerFunction("uievent", "uievent <name>", "Fire specified UI event.", 
				ConsoleMethods.class, "fireUIEvent");
		ConsoleManager.registerFunction("use", "use <item id>", "Use specified item.", 
				ConsoleMethods.class, "use");
		ConsoleManager.registerFunction("win", "win", "Force win the current dungeon.", 
				ConsoleMethods.class, "forceDungeonWin");
	}
	
	/**
	 * Disposes the current level, loads it again and reattaches it to the HUD screen's session. It
	 * expects that session to be a BoardScene and a GameHudScreen to exist.
	 */
	public static Object reloadScene(String[] args) {
		GameHudScreen screen = BaseGame.getInstance().getScreenManager().findScreen(GameHudScreen.class);
		Level level = ((BoardScene) screen.getSession()).getLevel();
		level.dispose();
		level.load();
		level.attachTo(screen.getSession());
		return "Reloading scene...";
	}
	
	/**
	 * With no argument, lists every RenderFlag with its current state. With one, toggles that flag
	 * and reports the state that toggleFlag returns.
	 */
	public static Object renderFlags(String[] args) {
		String result;
		if (args.length == 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("Render Flags:");
			for (RenderFlag flag : RenderFlag.values()) {
				sb.append("\n  ");
				sb.append(flag.toString());
				sb.append(": ");
				sb.append(World.isFlagSet(flag));
			}		
			result = sb.toString();
		} else {
			// The argument is upper-cased for the enum lookup; an unknown name throws
			// IllegalArgumentException.
			RenderFlag flag = RenderFlag.valueOf(args[0].toUpperCase());			
			boolean flagSet = World.toggleFlag(flag);
			result = flag.toString();
			result += flagSet ? " enabled." : " disabled.";
		}
		
		return result;
	}
	
	/**
	 * Shows the wait screen during the reset request. The callback hides it first, on success,
	 * failure and error alike.
	 */
	public static Object resetAccount(String[] args) {
		WaitScreen.showWaitScreen();
		Deferred<?> def = BaseGame.getInstance().getServerConnection().request(
				"admin/cheats/reset", ResetResponse.class, "GET");
		def.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String msg;
				WaitScreen.hideWaitScreen();
				if (res instanceof Throwable) {
					msg = ((Throwable) res).getMessage();
				} else {
					ResetResponse resetResponse = (ResetResponse) res;
					// Without success, nothing is reset locally and the message says so.
					if (resetResponse.success) {
						onResetComplete();
						msg = "Account reset complete.";
					} else {
						msg = "Account reset failed.";
					}
				}
				return msg;
			}
		});
		return def;
	}
	
	/**
	 * Removes the stored username and password, signs out of the account platform, then exits the
	 * app. The wait screen shown here is never hidden, since the app exits.
	 */
	private static void runVegas() {
		WaitScreen.showWaitScreen();
		final Preferences pref = BaseGame.getInstance().getSettings();
		pref.remove("username");
		pref.remove("password");
		
		GlitterdeepApp app = ((GlitterdeepApp) BaseGame.getInstance());
		final AccountPlatform platform = app.getPlatform();
		Deferred<?> result = null;
		
		if (platform != null) {
			// A logged-in platform is logged out at once and the exit proceeds straight away
			// through an already-succeeded Deferred. Otherwise login is run first and logout is
			// chained after it, so the exit waits for both.
			if (platform.isLoggedIn()) {
				platform.logout();
				result = Deferred.succeed(null);
			} else {
				result = platform.login();
				result.addCallback(new Callback() {					
					@Override
					public Object call(Object res, Object... params) {
						platform.logout();
						return null;
					}
				});					
			}
		}
		
		// A null result means there is no platform, so the app exits at once without waiting.
		if (result != null) {
			result.addCallback(new Callback() {			
				@Override
				public Object call(Object res, Object... params) {
					Gdx.app.exit();
					return null;
				}
			});
		} else {
			Gdx.app.exit();
		}
	}
	
	/**
	 * Toggles the named building on the main menu screen. The reply is based on the boolean that
	 * selectBuilding returns, which says whether the building is now selected.
	 */
	public static Object selectBuilding(String[] args) {
		String output;
		
		if (args.length != 1) {
			output = ConsoleManager.help("select");
		} else {
			MainMenuScreen screen = BaseGame.getInstance().getScreenManager().findScreen(MainMenuScreen.class);
			if (screen == null) {
				output = "Main menu not found.";
			} else {
				boolean selected = screen.selectBuilding(args[0]);
				if (selected) {
					output = GameUtils.format("Building {0} IS selected.", args[0]);
				} else {
					output = GameUtils.format("Building {0} IS NOT selected.", args[0]);
				}				
			}
		}
		
		return output;
	}
	
	/**
	 * Sends the raw argument string as the new energy value, with no local parsing. The reply
	 * reads energy from the local Player when the callback runs.
	 */
	public static Object setEnergy(String[] args) {
		if (args.length != 1) {
			return ConsoleManager.help("energy");
		}

		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().requestSync(
				"admin/cheats/set_currency", "GET", "currency", "energy", "value", args[0]);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if (res instanceof Throwable) {
					output = ((Throwable) res).getMessage();
				} else {
					Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
					output = "Energy: " + player.energy;
				}
				
				return output;
			}
		});
		return deferred;
	}
	
	/**
	 * Same flow as setEnergy, with the currency set to gems.
	 */
	public static Object setGems(String[] args) {
		if (args.length != 1) {
			return ConsoleManager.help("gems");
		}
		
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().requestSync(
				"admin/cheats/set_currency", "GET", "currency", "gems", "value", args[0]);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if (res instanceof Throwable) {
					output = ((Throwable) res).getMessage();
				} else {
					Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
					output = "Gems: " + player.gems;
				}
				
				return output;
			}
		});
		return deferred;
	}
	
	/**
	 * Same flow as setEnergy, with the currency set to gold.
	 */
	public static Object setGold(String[] args) {
		if (args.length != 1) {
			return ConsoleManager.help("gold");
		}
		
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().requestSync(
				"admin/cheats/set_currency", "GET", "currency", "gold", "value", args[0]);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if (res instanceof Throwable) {
					output = ((Throwable) res).getMessage();
				} else {
					Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
					output = "Gold: " + player.gold;
				}
				
				return output;
			}
		});
		return deferred;
	}
	
	/**
	 * Only starts opening the shop through ShopScreen.openShop, hence the "Requesting" wording.
	 */
	public static Object showShop(String[] args) {
		String output;
		if (args.length != 1) {
			output = ConsoleManager.help("shop");
		} else {
			ShopScreen.openShop(args[0], 
					BaseGame.getInstance().getScreenManager(), 
					BaseGame.getInstance().getSkin());
			output = "Requesting shop data.";
		}
		
		return output;
	}
	
	/**
	 * Needs a monster symbol and two integer coordinates. The server's spawn actions are played on
	 * the board like other cheat results.
	 */
	public static Object spawn(String[] args) {
		if (args.length != 3) {
			return ConsoleManager.help("spawn");
		}
		
		final String symbol = args[0];
		final int x = Integer.valueOf(args[1]);
		final int y = Integer.valueOf(args[2]);
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().request(
				"admin/cheats/spawn_monster", ActionResponse.class, "GET", 
				"symbol", symbol, "x", x, "y", y);
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String msg;
				if (res instanceof Throwable) {
					msg = ((Throwable) res).getMessage();
				} else {
					ActionResponse response = (ActionResponse) res;					
					BoardScene scene = (BoardScene) World.getInstance();					
					scene.pushOverlay(new ActionResultState(scene, response));
					msg = "Spawned monster " + symbol;
				}
				
				return msg;
			}
		});
		
		return deferred;
	}
	
	/**
	 * Starts the dungeon for the player's selected character, so a selected character must exist.
	 * On success the screen stack is popped to the main menu.
	 */
	public static Object startDungeon(String[] args) {
		if (args.length != 1) {
			return ConsoleManager.help("dungeon");
		}
		
		final String symbol = args[0];
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().request(
				"admin/cheats/start_dungeon", SyncResponse.class, "GET", 
				"dungeon", symbol, 
				"character", player.getSelectedCharacter().id); 
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if (res instanceof Throwable) {
					output = ((Throwable) res).getMessage();
				} else {
					BaseGame.getInstance().getScreenManager().popToScreen(MainMenuScreen.class);
					output = "Started dungeon " + symbol;
				}
				
				return output;
			}
		});
		return deferred;
	}
	
	/**
	 * "on" or "off" sets always-show stat bars on every deserialized Character. Any other argument
	 * or count prints the usage text.
	 */
	public static Object statBars(String[] args) {
		if (args.length == 1) {
			if ("on".equals(args[0])) {
				for (Character c : BaseGame.getInstance().getDeserializer().getAll(Character.class)) {
					c.setAlwaysShowStatBar(true);
				}
				return "Health bars are now ON.";
			} else if ("off".equals(args[0])) {
				for (Character c : BaseGame.getInstance().getDeserializer().getAll(Character.class)) {
					c.setAlwaysShowStatBar(false);
				}
				return "Health bars are now OFF.";
			}
		}

		return ConsoleManager.help("bars");
	}
	
	/**
	 * With an id, searches every deserialized Character for a matching id. Without one, uses the
	 * current dungeon's PC, or the player's first character when not in a dungeon.
	 */
	public static Object stats(String[] args) {
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
		Character character = null;
		
		if (args.length > 0) {
			int charId = Integer.valueOf(args[0]);
			for (Character c : BaseGame.getInstance().getDeserializer().getAll(Character.class)) {
				if (c.id == charId) {
					character = c;
					break;
				}
			}
		} else {
			Dungeon dungeon = player.getCurrentDungeon();
			if (dungeon != null) {
				character = dungeon.getPC();
			} else {
				character = player.characters.first();
			}
		}
		
		String msg;
		// An id that matches no character leaves character null and gives this message; an id that
		// is not an integer throws NumberFormatException earlier.
		if (character == null) {
			msg = "No character found.";
		} else {		
			StringBuffer sb = new StringBuffer();
			sb.append(character.name).append(" [").append(character.id).append("]:\n");
			sb.append("  Health: ").append(character.current_health).append(" / ").append(character.max_health).append("\n");
			sb.append("  Damage: ").append(character.damage).append("\n");
			sb.append("  Crit %: ").append(character.crit).append("\n");
			msg = sb.toString();
		}
		
		return msg;
	}
	
	/**
	 * Builds the swoop-in or swoop-out tween on the current BoardScene and starts it on the game's
	 * tween manager. Any other argument shows the usage text.
	 */
	public static Object swoopCamera(String[] args) {
		if (args.length > 0) {
			if ("in".equals(args[0])) {
				((BoardScene) World.getInstance()).swoopToPlayer().start(BaseGame.getInstance().getTweenManager());
				return "Swooping camera into combat mode.";
			} else if ("out".equals(args[0])) {
				((BoardScene) World.getInstance()).returnFromSwoop().start(BaseGame.getInstance().getTweenManager());
				return "Swooping camera out from combat mode.";
			}
		}
		
		return ConsoleManager.help("swoop");
	}
	
	/**
	 * Queues the named event on TipScreen; nothing here checks that a tip exists for it.
	 */
	public static Object tip(String[] args) {
		String result;
		if (args.length != 1) {
			result = ConsoleManager.help("tip");
		} else {
			String event = args[0];
			TipScreen.queueEvent(event);
			result = "Fired tip event: " + event;
		}
		
		return result;
	}
	
	/**
	 * Posts to the item's use path, so id 42 becomes item/42/use. Only the first argument is read.
	 */
	public static Object use(String[] args) {
		if (args.length < 1) {
			return ConsoleManager.help("use");
		}
		
		int id = Integer.parseInt(args[0]);
		String path = GameUtils.format("item/{0}/use", id);
		Deferred<?> deferred = BaseGame.getInstance().getServerConnection().requestSync(path, "POST");
		deferred.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if (res instanceof Throwable) {
					output = ((Throwable) res).getMessage();					
				} else {
					output = "Item used.";
				}
				
				return output;
			}
		});
		
		return deferred;
	}
	
	/**
	 * Asks for confirmation with localized texts. The result is cast to Boolean, and only true
	 * runs the wipe.
	 */
	public static Object vegas(String[] args) {
		Deferred<?> d = ConfirmScreen.showConfirm(
				Localization.get("VEGAS_TITLE"),
				Localization.get("VEGAS_MESSAGE"),
				Localization.get("YES"),
				Localization.get("NO"));
		
		d.addCallback(new Callback() {			
			@Override
			public Object call(Object res, Object... params) {
				String output;
				if ((Boolean) res) {
					runVegas();
					output = "Vegas baby!";
				} else {
					output = "Vegas cancelled";
				}
				
				return output;
			}
		});
		return d;
	}
	
	/**
	 * Parses the argument with Float.valueOf, which throws NumberFormatException on bad input. The
	 * reply reads the volume back from AudioManager, so it shows the value the manager actually
	 * holds.
	 */
	public static Object volumeMusic(String[] args) {
		String output;
		if (args.length != 1) {
			output = ConsoleManager.help("music");
		} else {
			AudioManager.getInstance().setMusicVolume(Float.valueOf(args[0]));
			output = "Music Volume: " + AudioManager.getInstance().getMusicVolume();
		}
		return output;
	}
	
	/**
	 * Same as volumeMusic, for the sound-effects volume.
	 */
	public static Object volumeSfx(String[] args) {
		String output;
		if (args.length != 1) {
			output = ConsoleManager.help("sfx");
		} else {
			AudioManager.getInstance().setSoundVolume(Float.valueOf(args[0]));
			output = "Sfx Volume: " + AudioManager.getInstance().getSoundVolume();
		}
		
		return output;
	}
	
	/**
	 * Response type for the reset request; success alone decides whether the local reset runs.
	 */
	public static class ResetResponse {
		public boolean success;
	}
}
