/*
 * Wires up the game at startup and manages account sign-in, music, back-button handling and a
 * hidden debug console. create registers asset loaders, console methods and the server type tags.
 * It then pushes the splash screen and loads the music list. Sign-in goes through autoLogin, which
 * uses the saved credentials or else creates an account, and both paths end in login, which saves
 * the credentials once the server succeeds. applyConfig clears those saved credentials when the
 * server identity changes. A three-finger drag sets a flag that render turns into showing or
 * hiding the console on the next frame.
 */
package com.belvivio.glitterdeep;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.XmlReader;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.audio.MusicDefinition;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.EntityRotationAccessor;
import com.belvivio.glitterdeep.core.Level;
import com.belvivio.glitterdeep.net.Combat;
import com.belvivio.glitterdeep.net.ConfigResponse;
import com.belvivio.glitterdeep.net.CreateAccountResponse;
import com.belvivio.glitterdeep.net.Dungeon;
import com.belvivio.glitterdeep.net.DungeonHistory;
import com.belvivio.glitterdeep.net.GlitterdeepUser;
import com.belvivio.glitterdeep.net.Item;
import com.belvivio.glitterdeep.net.Leaderboard;
import com.belvivio.glitterdeep.net.Offer;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Pog;
import com.belvivio.glitterdeep.net.RateUsRequest;
import com.belvivio.glitterdeep.net.Reward;
import com.belvivio.glitterdeep.net.ServerMessage;
import com.belvivio.glitterdeep.net.Shop;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.glitterdeep.net.Tile;
import com.belvivio.glitterdeep.net.Tournament;
import com.belvivio.glitterdeep.net.actions.AttachParticleAction;
import com.belvivio.glitterdeep.net.actions.CombatRoundAction;
import com.belvivio.glitterdeep.net.actions.DelayAction;
import com.belvivio.glitterdeep.net.actions.DropRewardAction;
import com.belvivio.glitterdeep.net.actions.GameOverAction;
import com.belvivio.glitterdeep.net.actions.ModelAnimationAction;
import com.belvivio.glitterdeep.net.actions.MoveAction;
import com.belvivio.glitterdeep.net.actions.NextTurnAction;
import com.belvivio.glitterdeep.net.actions.NoAction;
import com.belvivio.glitterdeep.net.actions.ParallelAction;
import com.belvivio.glitterdeep.net.actions.PlaceTileAction;
import com.belvivio.glitterdeep.net.actions.PlayParticleAction;
import com.belvivio.glitterdeep.net.actions.PlaySoundAction;
import com.belvivio.glitterdeep.net.actions.RangedAttackAction;
import com.belvivio.glitterdeep.net.actions.ReleaseUpdatesAction;
import com.belvivio.glitterdeep.net.actions.RemoveTileAction;
import com.belvivio.glitterdeep.net.actions.RotateTileAction;
import com.belvivio.glitterdeep.net.actions.SequenceAction;
import com.belvivio.glitterdeep.net.actions.StopParticleAction;
import com.belvivio.glitterdeep.net.actions.TweenAction;
import com.belvivio.glitterdeep.net.analytics.AnalyticsCurrencyGainReport;
import com.belvivio.glitterdeep.net.analytics.AnalyticsProgressionReport;
import com.belvivio.glitterdeep.net.analytics.AnalyticsPurchaseReport;
import com.belvivio.glitterdeep.net.analytics.AnalyticsReport;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.ConsoleScreen;
import com.belvivio.glitterdeep.ui.SplashScreen;
import com.belvivio.glitterdeep.ui.TipScreen;
import com.belvivio.net.ApiClient;
import com.belvivio.net.ServerStateDeserializer;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.AbstractScreen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.Preferences;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.utils.SerializationException;
import java.security.SecureRandom;

public abstract class GlitterdeepApp extends BaseGame implements ScreenManager.BackHandler
{
	/**
	 * Created on first use and then reused, so console history survives between toggles.
	 */
	private ConsoleScreen debugScreen;
	private Array<MusicDefinition> musicTracks;
	/**
	 * Index into musicTracks of the playing track; -1 means none, so any valid index will start
	 * playing.
	 */
	private int currentTrack;
	private AccountPlatform platform;
	/**
	 * Set only by applyConfig and null before it runs.
	 */
	private ConfigResponse serverConfig;
	/**
	 * Written by the touch handler and consumed at the start of the next render.
	 */
	private boolean debugMenuRequested = false;
	
	/**
	 * Generates a random password.
	 * @return The generated password.
	 */
	private String generatePassword()
	{
		// The first loop draws lowercase letters and the second adds uppercase letters paired with
		// digits, so the shuffled result mixes all three kinds.
		String upperchars = "abcdefghijklmnopqrstuvwxyz".toUpperCase();
		SecureRandom rng = new SecureRandom();
		Array<Character> characters = new Array<Character>();
		
		// The bound is redrawn from rng on every check of the loop condition.
		for(int i = 0; i < rng.nextInt(5) + 6; ++i)
		{
			characters.add("abcdefghijklmnopqrstuvwxyz".charAt(rng.nextInt("abcdefghijklmnopqrstuvwxyz".length() - 1)));
		}
		
		for(int i = 0; i < rng.nextInt(3) + 2; ++i)
		{
			characters.add(upperchars.charAt(rng.nextInt(upperchars.length() - 1)));
			characters.add(String.valueOf(rng.nextInt(10)).charAt(0));
		}
		
		// Shuffling breaks up the block of lowercase letters and the letter-digit pairs before
		// they are joined.
		characters.shuffle();
		
		StringBuffer buffer = new StringBuffer();
		for(Character c : characters)
		{
			buffer.append(c);
		}
		
		return buffer.toString();
	}

	/**
	 * Creates a new account with a random password and logs in with it.
	 * @return Deferred call for the network request.
	 */
	public Deferred createAccount()
	{
		final String password = generatePassword();
		
		// The generated password is sent to the server, which replies with the username it
		// assigned.
		Deferred deferred = getServerConnection().request("player/new_account", CreateAccountResponse.class, "POST",
			"password", password);
		// On success the callback chains a login with the new username and returns that login's
		// Deferred; a Throwable input is passed on unchanged.
		deferred.addCallback(new Callback() {
			@Override
			public Object call(Object input, Object... extra)
			{
				Object result = input;
				
				if (!(input instanceof Throwable))
				{
					String username = ((CreateAccountResponse)input).username;
					result = loginWithCredentials(username, password);
				}
				
				return result;
			}
		});
		
		return deferred;
	}

	/**
	 * Serializes the saved username and password to JSON.
	 */
	public String getCredentialsJson()
	{
		Preferences prefs = BaseGame.getInstance().getSettings();
		String username = prefs.getString("username");
		String password = prefs.getString("password");
		// The short keys "b" for username and "a" for password are the same ones
		// restoreCredentials reads back.
		return GameUtils.format("{\"b\":\"{0}\",\"a\":\"{1}\"}", username, password);
	}

	public ConfigResponse getServerConfig()
	{
		return serverConfig;
	}

	public AccountPlatform getPlatform()
	{
		return platform;
	}

	/**
	 * Logs in to the server.
	 * @param username The username.
	 * @param password The account's password.
	 * @param progressListener The sign-in progress listener.
	 * @return Deferred call for the network request.
	 */
	public Deferred login(String username, String password, ApiClient.SignInListener progressListener)
	{
		// The full version sent with sign-in is the version plus the build number, which a
		// "buildNumber" setting can override.
		Deferred deferred = getServerConnection().signIn(username, password, BuildInfo.getFullVersion(), progressListener);
		// The username and password given after the callback reach it as extra[0] and extra[1], so
		// they are saved only after the server reports success.
		deferred.addCallback(new Callback()
		{
			@Override
			public Object call(Object input, Object... extra)
			{
				if (((ApiClient.ResultStatus)input).success)
				{
					// The sign-in response is expected to have put a Player into the
					// deserializer's state; its id identifies the analytics user.
					Player player = getDeserializer().findFirst(Player.class);
					getAnalytics().identify(String.valueOf(player.id));
					getAnalytics().trackEvent("login");
					
					Preferences settings = getSettings();
					settings.putString("username", (String)extra[0]);
					settings.putString("password", (String)extra[1]);
					
					try
					{
						// A tip file that fails to parse is logged so the rest of the login steps
						// still run.
						TipScreen.loadTips(player);
					}
					catch(SerializationException e)
					{
						Log.logException(e);
					}
					
					// Game console commands are registered only after a successful login, while
					// core commands are registered in create.
					ConsoleMethods.registerGameMethods();
					
					getIapManager().restorePurchases(false);
				}
				
				// Returning the status unchanged lets later callbacks on the same Deferred check
				// success too.
				return input;
			}
		}, username, password);
		return deferred;
	}
	
	public void playTrack(int index)
	{
		// Requesting the current track again does nothing, and an index at or past the end of the
		// list is ignored.
		if (currentTrack != index && musicTracks.size > index)
		{
			try
			{
				AudioManager.getInstance().playMusic(musicTracks.get(index));
				// Updated only after playMusic returns, so a track that failed to play can be
				// requested again.
				currentTrack = index;
			}
			catch(GdxRuntimeException e)
			{
				Log.logError(e, "Error playing music.");
			}
		}
	}

	public void setPlatform(AccountPlatform platform)
	{
		this.platform = platform;
	}

	public void applyConfig(ConfigResponse config)
	{
		this.serverConfig = config;
		
		// Analytics sessions start here, once the server has sent its analytics settings.
		getAnalytics().startSession(config.analytics);
		
		Preferences settings = getSettings();
		String serverString = config.environment.toString();
		if (config.environment == ConfigResponse.Environment.development || config.environment == ConfigResponse.Environment.test)
		{
			String url = BaseGame.getInstance().getServerConnection().getServerUrl();
			serverString += "_" + url.substring(url.indexOf(':') + 3).replaceAll("\\.|/|:", "_");
		}
		// Saved credentials belong to the server they were made on; once they are removed,
		// autoLogin finds none and creates a fresh account.
		if (!serverString.equals(settings.getString("lastserver")))
		{
			// New server configuration, clear saved credentials.
			settings.remove("username");
			settings.remove("password");
			settings.putString("lastserver", serverString);
		}
		
		AccountPlatform platform = getPlatform();
		if (platform != null)
		{
			// The platform receives the same key, so its environment follows the server identity.
			platform.setEnvironment(serverString);
		}
	}

	@Override
	public void initScreen(AbstractScreen screen, Actor actor)
	{
		// Every Button on every screen gets the click sound through this hook.
		if (actor instanceof Button)
		{
			actor.addListener(new ChangeListener()
			{
				@Override
				public void changed(ChangeEvent event, Actor actor)
				{
					AudioManager.getInstance().playSound("sfx/hit.mp3");
				}
			});
		}
	}

	public Deferred loginWithCredentials(String username, String password)
	{
		return login(username, password, null);
	}

	@Override
	public void create()
	{
		// Set first, before initialize, so sessions use the game's user class.
		ApiClient.setUserClass(GlitterdeepUser.class);
		
		// Services such as the server connection, asset manager and deserializer are used below,
		// so they must exist before the following steps.
		initialize();
		
		Log.info("Setting API version.");
		getServerConnection().setApiVersion("4");
		
		Log.info("Registering asset loaders.");
		getAssetManager().setLoader(Level.class, new Level.LevelLoader(getFileResolver()));
		
		Log.info("Registering tween accessors.");
		Tween.registerAccessor(Entity.class, new EntityRotationAccessor());
		
		Log.info("Registering console methods.");
		ConsoleMethods.registerCoreMethods();
		
		getScreenManager().addInputProcessor(new ThreeFingerDetector());
		
		Log.info("Registering serialized types.");
		ServerStateDeserializer deserializer = getDeserializer();
		// The names given here must match the type names the server uses in its state payloads.
		deserializer.registerClass(com.belvivio.glitterdeep.net.Character.class, "Character");
		deserializer.registerClass(Combat.class, "Combat");
		deserializer.registerClass(Dungeon.class, "Dungeon");
		deserializer.registerClass(DungeonHistory.class, "DungeonHistory");
		deserializer.registerClass(Item.class, "Item");
		deserializer.registerClass(Offer.class, "Offer");
		deserializer.registerClass(Player.class, "Player");
		deserializer.registerClass(Pog.class, "Pog");
		deserializer.registerClass(Shop.class, "Shop");
		deserializer.registerClass(Square.class, "Square");
		deserializer.registerClass(Tile.class, "Tile");
		deserializer.registerClass(Tournament.class, "Tournament");
		
		// Both "AnimationAction" and "SequenceAction" resolve to SequenceAction.
		deserializer.addClassTag("AnimationAction", SequenceAction.class);
		deserializer.addClassTag("AnalyticsReport", AnalyticsReport.class);
		deserializer.addClassTag("AnalyticsCurrencyGainReport", AnalyticsCurrencyGainReport.class);
		deserializer.addClassTag("AnalyticsPurchaseReport", AnalyticsPurchaseReport.class);
		deserializer.addClassTag("AnalyticsProgressionReport", AnalyticsProgressionReport.class);
		deserializer.addClassTag("AttachParticleAction", AttachParticleAction.class);
		deserializer.addClassTag("CampaignGroup", DungeonHistory.Group.class);
		deserializer.addClassTag("CampaignTransition", DungeonHistory.Transition.class);
		deserializer.addClassTag("CombatRoundAction", CombatRoundAction.class);
		deserializer.addClassTag("CurrencyReward", Reward.CurrencyReward.class);
		deserializer.addClassTag("DelayAction", DelayAction.class);
		deserializer.addClassTag("DropRewardAction", DropRewardAction.class);
		deserializer.addClassTag("GameOverAction", GameOverAction.class);
		deserializer.addClassTag("Leaderboard", Leaderboard.class);
		deserializer.addClassTag("MoveAction", MoveAction.class);
		deserializer.addClassTag("ModelAnimationAction", ModelAnimationAction.class);
		deserializer.addClassTag("NextTurnAction", NextTurnAction.class);
		deserializer.addClassTag("NoAction", NoAction.class);
		deserializer.addClassTag("ParallelAction", ParallelAction.class);
		deserializer.addClassTag("PlaceTileAction", PlaceTileAction.class);
		deserializer.addClassTag("PlayParticleAction", PlayParticleAction.class);
		deserializer.addClassTag("PlaySoundAction", PlaySoundAction.class);
		deserializer.addClassTag("ReleaseUpdatesAction", ReleaseUpdatesAction.class);
		deserializer.addClassTag("RangedAttackAction", RangedAttackAction.class);
		deserializer.addClassTag("RateUsRequest", RateUsRequest.class);
		deserializer.addClassTag("RemoveTileAction", RemoveTileAction.class);
		deserializer.addClassTag("RotateTileAction", RotateTileAction.class);
		deserializer.addClassTag("SequenceAction", SequenceAction.class);
		deserializer.addClassTag("ServerMessage", ServerMessage.class);
		deserializer.addClassTag("StopParticleAction", StopParticleAction.class);
		deserializer.addClassTag("TrashReward", Reward.TrashReward.class);
		deserializer.addClassTag("TreasureChestReward", Reward.TreasureChestReward.class);
		deserializer.addClassTag("TweenAction", TweenAction.class);
		
		Log.info("Pushing splash screen.");
		// This object handles back presses that no screen consumes, through handleBack.
		getScreenManager().setDefaultBackHandler(this);
		SplashScreen splash = new SplashScreen(getScreenManager(), getSkin());
		getScreenManager().pushScreen(splash, true);
		// The splash screen requests the server config after a short delay; the config later
		// arrives in applyConfig.
		splash.retryLaunchConfig(0.1f);
		
		Log.info("Loading music.");
		musicTracks = new Array<MusicDefinition>();
		
		XmlReader reader = new XmlReader();
		try
		{
			XmlReader.Element file = reader.parse(BaseGame.getInstance().resolveFile(("music/music.xml")));
			// Each track element names a file; missing files are skipped with a warning, so
			// musicTracks may hold fewer entries than the XML lists.
			for(XmlReader.Element element : file.getChildrenByName("track"))
			{
				String musicFile = element.get("file");
				if (!BaseGame.getInstance().resolveFile(musicFile).exists())
				{
					Log.warning("Music file {0} not found, ignoring.", musicFile);
					continue;
				}
				
				MusicDefinition track = new MusicDefinition(musicFile);
				track.load(element);
				musicTracks.add(track);
			}
		}
		catch(SerializationException e)
		{
			// If music.xml fails to parse, the game continues with whatever tracks were added
			// before the failure.
			Log.logException(e);
		}
		
		// Marks no track as playing, so the first playTrack call with a valid index starts music.
		currentTrack = -1;
	}

	@Override
	public DSGSkin createSkin()
	{
		DSGSkin skin = new DSGSkin();
		skin.addAtlas("ui/uiskin.atlas", "ui/", getFileResolver());
		skin.addAtlas("ui/icons.atlas", "ui/", getFileResolver());
		// The atlases are added before the JSON is loaded so the skin's regions can be resolved.
		skin.load(resolveFile("ui/uiskin_v2.json"));
		
		return skin;
	}

	public void restoreCredentials(String json)
	{
		// Expects the format written by getCredentialsJson and overwrites the saved credentials
		// with it.
		JsonValue value = new JsonReader().parse(json);
		String username = value.getString("b");
		String password = value.getString("a");
		Preferences settings = BaseGame.getInstance().getSettings();
		settings.putString("username", username);
		settings.putString("password", password);
	}
	
	@Override
	public boolean handleBack()
	{
		ConfirmScreen.showConfirm(Localization.get("QUIT_CONFIRM_TITLE"),
			Localization.get("QUIT_CONFIRM_MESSAGE"),
			Localization.get("OK"), Localization.get("CANCEL"))
			.addCallback(new Callback()
			{
				@Override
				public Object call(Object input, Object... extra)
				{
					// The confirm dialog yields a Boolean; only true closes the app.
					if ((Boolean)input)
					{
						Gdx.app.exit();
					}
					return null;
				}
			});
		// Returning true marks the back press as handled even while the dialog is still open.
		return true;
	}

	@Override
	public void pause()
	{
		Player player = getDeserializer().findFirst(Player.class);
		// A positive full_energy_time schedules a local notification for when energy refills; 1001
		// is the same id that resume cancels.
		if (player != null && player.full_energy_time > 0)
		{
			getListener().scheduleNotification(1001, Localization.get("NOTIFICATION_ENERGY_TITLE"),
				Localization.get("NOTIFICATION_ENERGY_MESSAGE"), player.full_energy_time);
		}
		
		super.pause();
	}

	@Override
	public void render()
	{
		// The touch handler only sets a flag; the screen stack is changed here, at the start of a
		// frame.
		if (debugMenuRequested)
		{
			debugMenuRequested = false;
			
			// A second gesture closes the console only if it is the active screen; otherwise it is
			// pushed again.
			if (debugScreen != null && getScreenManager().getActiveScreen() == debugScreen)
			{
				getScreenManager().popScreen();
			}
			else
			{
				if (debugScreen == null)
				{
					debugScreen = new ConsoleScreen(getScreenManager(), getSkin());
				}
				getScreenManager().pushScreen(debugScreen, false);
			}
		}
		
		String serverName = getSettings().getString("server");
		// Shows the "server" setting as debug text when it is set.
		if (serverName != null)
		{
			getScreenManager().addDebugText(serverName);
		}
		
		super.render();
	}

	@Override
	public void resume()
	{
		// Removes the energy notification that pause scheduled, since the player is back in the
		// game.
		getListener().cancelNotification(1001);
		
		super.resume();
	}

	public void stopMusic()
	{
		// Resetting the index lets a later playTrack restart even the track that was playing.
		currentTrack = -1;
		AudioManager.getInstance().fadeOutAllMusic();
	}

	public void enableDebugMenu()
	{
		ApiClient connection = getServerConnection();
		if (connection != null)
		{
			GlitterdeepUser user = (GlitterdeepUser)connection.getSession();
			// Allowed before any session exists or for admin players.
			if (user == null || user.player.admin)
			{
				debugMenuRequested = true;
			}
		}
	}
	
	public Deferred autoLogin()
	{
		Deferred deferred;
		
		Preferences settings = getSettings();
		String username = settings.getString("username");
		String password = settings.getString("password");
		// Both values must be present; with either one missing a new account is created instead.
		if (username != null && password != null)
		{
			deferred = login(username, password, null);
		}
		else
		{
			deferred = createAccount();
		}
		
		return deferred;
	}

	/**
	 * Counts fingers on screen and fires enableDebugMenu once when a drag happens with three or
	 * more down. It re-arms when any finger lifts, and every method returns false so other input
	 * processors still receive the events.
	 */
	private class ThreeFingerDetector extends InputAdapter
	{
		private int touchCount = 0;
		private boolean gestureFired = false;
		
		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button)
		{
			touchCount++;
			return false;
		}
		
		@Override
		public boolean touchDragged(int screenX, int screenY, int pointer)
		{
			if (touchCount >= 3 && !gestureFired)
			{
				gestureFired = true;
				
				enableDebugMenu();
			}
			
			return false;
		}
		
		@Override
		public boolean touchUp(int screenX, int screenY, int pointer, int button)
		{
			touchCount--;
			// Lifting any finger re-arms the gesture, so lifting and replacing one finger fires it
			// again.
			gestureFired = false;
			return false;
		}
	}
}
