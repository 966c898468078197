/*
 * Runs the in-dungeon HUD over a BoardScene: it creates or waits for the scene in show, draws the
 * scene around the stage in render, and advances it in update. Player, dungeon and
 * player-character sync updates are bound as listeners so the reward counters, round counter and
 * stat bar follow server data. Named UI events from the layout arrive through fireEvent and start
 * potion use, the shop, the escape confirmation or HudListener callbacks. Hand tiles are built as
 * RotatableTile entities attached to the layout's tile slots, and setTileConfirmState swaps the
 * hand for confirm/cancel buttons while one tile awaits confirmation.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.core.BoardConfig;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.RotatableTile;
import com.belvivio.glitterdeep.state.ActionResultState;
import com.belvivio.glitterdeep.state.GameState;
import com.belvivio.glitterdeep.state.PlacementState;
import com.belvivio.glitterdeep.net.Character;
import com.belvivio.glitterdeep.net.Dungeon;
import com.belvivio.glitterdeep.net.Item;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Pog;
import com.belvivio.glitterdeep.net.RateUsRequest;
import com.belvivio.glitterdeep.net.Reward;
import com.belvivio.glitterdeep.net.Sprite;
import com.belvivio.glitterdeep.net.Tile;
import com.belvivio.glitterdeep.net.TileInstance;
import com.belvivio.glitterdeep.net.actions.ActionResponse;
import com.belvivio.glitterdeep.net.actions.SequenceAction;
import com.belvivio.net.SyncResponse;
import com.belvivio.net.SyncedObject;
import com.belvivio.ui.ActorActionDeferred;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class GameHudScreen 
	extends Screen
	implements BoardScene.Refreshable, SyncedObject.UpdateListener
{

	private Table topBarTable;
	
	private StatBar statBar;
	
	private Button shopButtonGroup;
	private Image shopButtonIcon;
	private Label shopQuantityLabel;
	
	private Button escapeButtonGroup;
	private Image escapeButtonIcon;
	
	private Image trashIcon;
	private Label trashQuantityLabel;

	private Image treasureIcon;
	private Label treasureQuantityLabel;

	private Label roundCounterLabel;
	
	private BoardScene session;
	private Player player;
	private Character playerCharacter;
	private Dungeon dungeon;
	
	/**
	 * Layout slot actors tile_1, tile_2, ... in order; buildHand attaches hand slot N to
	 * tile_(N+1), so slot 0 uses tile_1.
	 */
	private Array<Actor> tileActors = new Array<Actor>();
	
	/**
	 * Hand slot currently awaiting confirm or cancel; -1 means none, and the confirm buttons are
	 * shown exactly while this is not -1.
	 */
	private int confirmTileIndex = -1;
	
	private Array<RotatableTile> handViews = new Array<RotatableTile>();
	
	/**
	 * Latches true once session.start() has run, and gates all session drawing in render.
	 */
	private boolean sessionReady = false;
	/**
	 * Latches true after the first complete setup in show, so later show calls skip setup.
	 */
	private boolean screenShown = false;

	private Array<HudListener> hudListeners = new Array<HudListener>();
	
	public interface HudListener
	{
		public void onConfirm();
		public void onCancel();
	}
	
	public GameHudScreen(ScreenManager screenManager, DSGSkin skin)
	{
		super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/hud_v3.xml"));

		// Counts up from tile_1 until getActor returns null, so the layout must number slots
		// without gaps; each slot starts hidden.
		int id = 1;
		Actor slotActor = getActor("tile_" + id);
		while (slotActor != null)
		{
			slotActor.setVisible(false);
			tileActors.add(slotActor);
			
			id++;
			slotActor = getActor("tile_" + id);
		}
		
		topBarTable = getActor("topBar");
		statBar = getActor("playerStats");
		
		shopButtonGroup = getActor("shopButton");
		shopButtonIcon = getActor("shopButtonIcon");
		shopQuantityLabel = getActor("shopButtonQuantity");
		
		escapeButtonGroup = getActor("escapeButton");
		escapeButtonIcon = getActor("escapeButtonIcon");
		
		trashIcon = getActor("trashIcon");
		trashQuantityLabel = getActor("trashQuantity");
		
		treasureIcon = getActor("treasureIcon");
		treasureQuantityLabel = getActor("treasureQuantity");
		
		roundCounterLabel = getActor("roundCounter");
		
		confirmTileIndex = -1;
	}
	
	/**
	 * Converts an entity's bounds centre into stage coordinates by projecting through the session
	 * camera and then scaling by world-to-screen size. Example: world width 1280 on a 640-pixel
	 * screen gives screenScaleX 2, so a projected x of 100 becomes 200.
	 */
	private void toScreenPosition(Entity pog, Vector3 result)
	{
		Viewport viewport = stage.getViewport();
		float screenScaleX = viewport.getWorldWidth() / viewport.getScreenWidth();
		float screenScaleY = viewport.getWorldHeight() / viewport.getScreenHeight();
		
		pog.getTransform().getTranslation(result);
		// The bounds centre is added before scaling, so the scale applies to translation and
		// centre offset alike.
		result.add(pog.getBounds().center);
		
		Pool<Vector3> vec3Pool = Pools.get(Vector3.class);
		Vector3 scale = vec3Pool.obtain();
		pog.getTransform().getScale(scale);
		result.scl(scale);
		vec3Pool.free(scale);
		
		session.getCamera().project(result);
		result.scl(screenScaleX, screenScaleY, 1.0f);
	}
	
	private void bindPlayerState()
	{
		// Cleared first so a player without a current dungeon or character does not leave stale
		// references from an earlier binding.
		dungeon = null;
		playerCharacter = null;
		
		// Assumes the deserializer already holds a Player; the result is dereferenced without a
		// check.
		player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
		player.addUpdateListener(this);
		
		dungeon = player.getCurrentDungeon();
		if (dungeon != null)
		{
			dungeon.addUpdateListener(this);
			playerCharacter = dungeon.getPC();
			if (playerCharacter != null)
			{
				playerCharacter.addUpdateListener(this);
				
				statBar.setMaxHealth(playerCharacter.max_health);
				statBar.setHealthWithArmor(playerCharacter.current_health);
				statBar.setDamage(playerCharacter.damage);
			}
		}
		refreshRewards();
		refreshRoundCounter();
	}
	
	private void unbindListeners()
	{
		if (player != null)
			player.removeUpdateListener(this);
		if (dungeon != null)
			dungeon.removeUpdateListener(this);
		if (playerCharacter != null)
			playerCharacter.removeUpdateListener(this);
	}
	
	/**
	 * Chest rewards add their multiplier while every other reward adds one coin. Example: chests
	 * with multipliers 2 and 3 plus one other reward give treasureCount 5 and coinCount 1. A count
	 * of zero switches to the "off" drawable and hides the quantity label.
	 */
	private void refreshRewards()
	{
		int treasureCount = 0;
		int coinCount = 0;
		if (dungeon != null)
		{
			for (int r = dungeon.rewards.size - 1; r >= 0; r--)
			{
				Reward reward = dungeon.rewards.get(r);
				if (reward instanceof Reward.TreasureChestReward)
					treasureCount += ((Reward.TreasureChestReward)reward).multiplier;
				else
					coinCount++;
			}
		}
		if (treasureCount == 0)
		{
			treasureIcon.setDrawable(_skin.getDrawable("treasure_chest_off"));
			treasureQuantityLabel.setVisible(false);
		}
		else
		{
			treasureIcon.setDrawable(_skin.getDrawable("treasure_chest"));
			treasureQuantityLabel.setVisible(true);
			treasureQuantityLabel.setText(Localization.get("TREASURE_QUANTITY", treasureCount));			
		}
		
		if (coinCount == 0)
		{
			trashIcon.setDrawable(_skin.getDrawable("treasure_coin_off"));
			trashQuantityLabel.setVisible(false);
		}
		else
		{
			trashIcon.setDrawable(_skin.getDrawable("treasure_coin"));
			trashQuantityLabel.setVisible(true);
			trashQuantityLabel.setText(Localization.get("TREASURE_QUANTITY", coinCount));
		}
	}
	
	private void refreshRoundCounter()
	{
		if (dungeon != null)
			roundCounterLabel.setText(Localization.get("ROUNDCOUNTER", dungeon.turn));
	}
	
	private boolean checkAssetsLoaded()
	{
		// Both progress values must be exactly 1.0; the sessionReady check makes session.start()
		// run only once.
		if (!sessionReady &&
			(BaseGame.getInstance().getDownloadManager().getProgress() == 1.0f) && 
			(BaseGame.getInstance().getAssetManager().getProgress() == 1.0f))
		{
			session.start();
			sessionReady = true;
		}
		return sessionReady;
	}
	
	private void refreshShopButton()
	{
		Skin skin = getSkin();
		
		if ((player != null) && (dungeon != null))
		{
			// The shop and escape buttons are usable only while the top overlay is a
			// PlacementState.
			boolean canShop = (session.currentOverlay() instanceof PlacementState);
			if (player.items.size > 0)
			{
				// Only the first item is shown and used, both here and in drinkPotion.
				Item potion = player.items.get(0);
				if (canShop)
				{
					shopButtonIcon.setDrawable(_skin.getDrawable(potion.icon));
					shopButtonGroup.setDisabled(false);
				}
				else
				{
					shopButtonIcon.setDrawable(_skin.getDrawable("icon_healingpotion_disabled"));
					shopButtonGroup.setDisabled(true);
				}
				shopQuantityLabel.setText(Localization.get("TREASURE_QUANTITY", GameUtils.localize(potion.quantity)));
				shopQuantityLabel.setVisible(true);
			}
			else
			{
				// With no items the button stays enabled whatever the overlay, because onShop then
				// opens the shop instead of drinking.
				shopButtonGroup.setDisabled(false);
				shopButtonIcon.setDrawable(_skin.getDrawable("icon_healingpotion_off"));
				shopQuantityLabel.setVisible(false);
			}
			
			escapeButtonGroup.setVisible(dungeon.escape);
			if (dungeon.escape)
			{
				escapeButtonGroup.setDisabled(!canShop);
				if (canShop)
					escapeButtonIcon.setDrawable(skin.getDrawable("button-escape"));
				else
					escapeButtonIcon.setDrawable(skin.getDrawable("button-escape-disabled"));
			}
		}
	}
	
	/**
	 * Opens the dungeon's shop and refreshes the button when the shop's deferred completes, so a
	 * purchase shows up as an item count.
	 */
	private Deferred buildShopAction()
	{
		Deferred result = ShopScreen.openShop(dungeon.shop, BaseGame.getInstance().getScreenManager(), BaseGame.getInstance().getSkin());
		result.addCallback(new Callback()
		{
			public Object call(Object v, Object... params) 
			{
				refreshShopButton();
				return null;
			}
		});
		return result;
	}
	
	/**
	 * The sound plays in both branches; outside placement no item is used and the caller gets an
	 * already-succeeded deferred.
	 */
	private Deferred drinkPotion()
	{
		Deferred result = null;
		
		AudioManager.getInstance().playSound("sfx/potion_drink.mp3");
		
		GameState currentState = session.currentOverlay();
		if (currentState instanceof PlacementState)
		{
			PlacementState placement = (PlacementState)currentState;
			result = placement.useItem(player.items.get(0));
			result.addCallback(new Callback()
			{
				public Object call(Object v, Object... params) 
				{
					refreshShopButton();
					return v;
				}
			});
		}
		else
		{
			refreshShopButton();
			result = Deferred.succeed(null);
		}
		return result;
	}
	
	private Deferred confirmEscape()
	{
		Deferred result = null;
		
		// The message depends on whether the player has earned any stars in this dungeon.
		String confirmMessageKey = (dungeon.stars > 0) ? "QUIT_DUNGEON_WIN_TEXT" : "QUIT_DUNGEON_LOSE_TEXT";
		
		result = ConfirmScreen.showConfirm(Localization.get("QUIT_DUNGEON_TITLE"),
				Localization.get(confirmMessageKey), 
				Localization.get("QUIT_DUNGEON_CONFIRM"), 
				Localization.get("QUIT_DUNGEON_CANCEL"));
		result.addCallback(new Callback()
		{
			public Object call(Object result, Object... params) 
			{
				// The confirm result is cast to Boolean; only true starts the quit request.
				if ((Boolean)result)
				{
					quitDungeon();
				}
				return null;
			}
		});
		
		return result;
	}
	
	private Deferred quitDungeon()
	{
		// On success, returned actions are replayed in a pushed ActionResultState; with none, the
		// current overlay is re-entered. Errors resolve to the exception message instead of a
		// response.
		Deferred result = BaseGame.getInstance().getServerConnection().request("dungeon/quit", ActionResponse.class, "POST",
				"id", player.current_dungeon_id);
		result.addCallback(new Callback()
		{
			public Object call(Object result, Object... args) 
			{
				String resultMessage = null;
				
				if (result instanceof Throwable)
				{
					Throwable t = (Throwable)result;
					resultMessage = t.getMessage();
				}
				else
				{
					ActionResponse actionResponse = (ActionResponse)result;
					if ((actionResponse.actions != null) && (actionResponse.actions.size > 0))
					{
						ActionResultState resultState = new ActionResultState(session, actionResponse);
						session.pushOverlay(resultState);
					}
					else
						session.currentOverlay().enter();
					resultMessage = "Dungeon completed";
				}
				return resultMessage;
			}
		});
		return result;
	}
	
	/**
	 * Replays each pog's queued animation sequences once; pogs or lists that are null are skipped.
	 */
	private void playPogAnimations() 
	{
		Pog pog;
		if ((dungeon != null) && (dungeon.pogs != null))
		{
			for (Pog p : dungeon.pogs)
			{
				pog = p;
				if (pog.animations != null)
				{
					for (SequenceAction action : pog.animations)
					{
						action.display(null);
					}
				}
			}
		}
	}
	
	/**
	 * Flies the reward icon from the entity's on-screen position to the chest icon (chest rewards)
	 * or coin icon (all others), scaling it up from zero over 0.3 s while it moves for 1 s. The
	 * returned deferred completes when the animation ends, and the group is removed then.
	 */
	public Deferred animateRewardCollect(Entity pog, Reward reward) 
	{
		Deferred result = null;
		
		Pool<Vector3> vec3Pool = Pools.get(Vector3.class);
		Pool<Vector2> vec2Pool = Pools.get(Vector2.class);
		
		Vector3 pogScreenPos = vec3Pool.obtain();
		Vector2 trashIconStagePos = vec2Pool.obtain();
		
		toScreenPosition(pog, pogScreenPos);
		
		Image rewardImage = new Image(reward.getIcon(_skin));
		rewardImage.setSize(48.0f, 48.0f);
		// Offsetting by half the 48-pixel size centres the image on the group origin, so the group
		// position is the icon centre.
		rewardImage.setPosition(-24.0f, -24.0f);
		
		Group group = new Group();
		group.addActor(rewardImage);
		group.setPosition(pogScreenPos.x, pogScreenPos.y);
		
		stage.addActor(group);

		Actor iconActor = trashIcon;
		if (reward instanceof Reward.TreasureChestReward)
			iconActor = treasureIcon;
		
		// Targets the icon's vertical middle at its left edge, then moves right by half the reward
		// width (24). Example: a 40-pixel-high icon gives local point (0, 20).
		trashIconStagePos.set(0, iconActor.getHeight() * 0.5f);
		Vector2 localTrash = iconActor.localToStageCoordinates(trashIconStagePos);
		localTrash.x += rewardImage.getWidth() * 0.5f;
		Vector2 destination = localTrash;
		
		com.badlogic.gdx.scenes.scene2d.actions.SequenceAction showAction = Actions.sequence();
		showAction.addAction(Actions.scaleTo(0, 0));
		showAction.addAction(Actions.scaleTo(1, 1, 0.3f));
		
		ParallelAction action = Actions.parallel();
		action.addAction(Actions.moveTo(destination.x, destination.y, 1.0f, Interpolation.pow4));
		action.addAction(showAction);
		
		ActorActionDeferred actionDeferred = new ActorActionDeferred(group, action);
		actionDeferred.setRemoveActorOnComplete(true);
		actionDeferred.start();
		
		result = actionDeferred;
		

		// The destination floats were already copied into moveTo, so returning the pooled vectors
		// here does not change the animation.
		vec3Pool.free(pogScreenPos);
		vec2Pool.free(trashIconStagePos);
		
		// Delayed 0.33 s so the sound lands after the scale-up finishes, while the icon is still
		// travelling.
		BaseGame.getInstance().postDelayed(0.33f, new Runnable() 
		{
			public void run() 
			{
				AudioManager.getInstance().playSound("sfx/treasure_collect.mp3");
			}
		});

		
		return result;
	}
	
	@Override
	public void refresh()
	{
		refreshShopButton();
	}
	
	/**
	 * Entering confirm shows the buttons and hides the hand only on the change from no slot;
	 * choosing another slot just moves the index. Clearing acts only for the slot currently held.
	 * Example: with slot 2 held, clearing slot 0 does nothing.
	 */
	public void setTileConfirmState(int slotIndex, boolean confirmState)
	{
		if (confirmState)
		{
			if (confirmTileIndex == -1)
			{
				fireEvent("showConfirmCancelButtons");
				setHandVisible(false);
			}
			confirmTileIndex = slotIndex;
		}
		else if (slotIndex == confirmTileIndex)
		{
			fireEvent("hideConfirmCancelButtons");
			setHandVisible(true);
			confirmTileIndex = -1;
		}
	}
	
	/**
	 * Outside combat the tag is null and the scale 1; in combat both come from the board config,
	 * and the top bar is hidden.
	 */
	public void updateStatBars(Character playerCharacter, Character otherCharacter, boolean isCombat)
	{
		topBarTable.setVisible(!isCombat);
		
		String statBarTag = null;
		float statBarScale = 1.0f;
		if (isCombat)
		{
			BoardConfig boardConfig = BaseGame.getInstance().getConfig();
			statBarTag = boardConfig.combatStatBarTag;
			statBarScale = boardConfig.combatStatBarScale;
		}

		playerCharacter.setStatBarTag(statBarTag);
		playerCharacter.getStatBarGroup().setScale(statBarScale);

		otherCharacter.setStatBarTag(statBarTag);
		otherCharacter.getStatBarGroup().setScale(statBarScale);
	}
	
	public void addHudListener(HudListener listener)
	{
		hudListeners.add(listener);
	}
	
	@Override
	public void onUpdate(SyncedObject object) 
	{
		// Matched by identity against the bound objects; updates from any other object, the player
		// included, change nothing here.
		if (object == dungeon)
		{
			refreshRewards();
			refreshRoundCounter();
		}
		else if (object == playerCharacter)
		{
			// The setters run in the same order as in bindPlayerState, maximum health before
			// current health.
			statBar.setDamage(playerCharacter.damage);
			statBar.setMaxHealth(playerCharacter.max_health);
			statBar.setHealthWithArmor(playerCharacter.current_health);
		}
	}
	
	public void setHandVisible(boolean visible)
	{
		for (RotatableTile rt : handViews)
		{
			rt.setVisible(visible);
		}
	}
	
	public void clearHand()
	{
		GameHudScreen hudScreen = BaseGame.getInstance().getScreenManager().findScreen(GameHudScreen.class);
		
		// Releases any pending confirmation for each slot before disposing its tile, so the
		// confirm buttons are hidden and the hand shown again.
		for (int slot=0; slot<handViews.size; slot++)
		{
			hudScreen.setTileConfirmState(slot, false);
			handViews.get(slot).dispose();
		}
		handViews.clear();		
	}
	
	public void removeHudListener(HudListener listener)
	{
		hudListeners.removeValue(listener, true);
	}
	
	public void buildHand()
	{
		if ((handViews != null) && (handViews.size > 0))
		{
			clearHand();
		}
		
		Pool<Vector3> vec3Pool = Pools.get(Vector3.class);
		Vector3 tilePosition = vec3Pool.obtain();
		
		Dungeon dungeon = session.getDungeon();
		// Null hand entries are skipped but keep their slot number, so each tile still sits on the
		// layout slot matching its position.
		for (int slot=0; slot<dungeon.hand.size; slot++)
		{
			TileInstance ti = dungeon.hand.get(slot);
			if (ti != null)
			{
				Tile tile = dungeon.findTile(ti.tile_id);
				
				RotatableTile rotatableTile = new RotatableTile(slot, tile);
				rotatableTile.createModels(session);
				
				// Models listed for the instance start hidden on the tile.
				for (String hiddenModelName : ti.hidden_tile_models)
					rotatableTile.setModelVisible(hiddenModelName, false);
				
				for (Sprite s : ti.sprites)
				{
					// Sprite tokens are added as tile children without particles on being added to
					// the world.
					Sprite.SpriteToken spriteToken = s.createEntity();
					spriteToken.setCreateParticlesOnAddedToWorld(false);
					
					rotatableTile.addChild(spriteToken);
				}

				// Slot 0 binds to layout actor tile_1, matching the constructor's one-based scan.
				rotatableTile.setUIAttachPoint("tile_" + (slot + 1));
				
				// Captured right after the attach point is set; syncUIAttachments in update then
				// places the tile over its slot.
				rotatableTile.captureAttachPoint();
				
				session.addEntity(rotatableTile);
				handViews.add(rotatableTile);
			}
		}
		
		vec3Pool.free(tilePosition);
	}
	
	public World getSession() {
		return session;
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Listeners are removed before the session is disposed, and the field is nulled so a later
		// dispose skips this block.
		if (session != null)
		{
			unbindListeners();
			session.removeListener(this);
			session.dispose();
			session = null;
		}
	}

	public Array<RotatableTile> getHandViews() {
		return handViews;
	}

	/**
	 * The base handling runs first, then the event name picks the HUD action; unrecognised names
	 * do nothing more here.
	 */
	public void fireEvent(String eventName) 
	{
		super.fireEvent(eventName);
		
		if ("onConfirm".equals(eventName))
		{
			for (HudListener listener : hudListeners)
				listener.onConfirm();
		}
		else if ("onCancel".equals(eventName))
		{
			for (HudListener listener : hudListeners)
				listener.onCancel();
		}
		else if ("onOptions".equals(eventName))
		{
			OptionsScreen optionsScreen = new OptionsScreen(_screenManager, _skin);
			_screenManager.pushScreen(optionsScreen, true);
		}
		else if ("onShop".equals(eventName))
		{
			// A held item makes the button drink it; with no items the shop opens.
			if (player.items.size > 0)
				drinkPotion();
			else
				buildShopAction();
		}
		else if ("onEscape".equals(eventName))
		{
			confirmEscape();
		}
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY)
	{
		// The session gets the input first; the screen's own handling runs only when the session
		// does not consume it.
		return session.onTouchDrag(x, y, deltaX, deltaY) || super.pan(x, y, deltaX, deltaY);
	}
	
	@Override
	public boolean panStop(float x, float y, int pointer, int button)
	{
		// A finished pan is passed to the session as onTouchDown, with the same fall-through to
		// the base screen.
		return session.onTouchDown(x, y, pointer, button) || super.panStop(x, y, pointer, button);
	}		
	
	@Override
	public void render() 
	{
		// Session rendering brackets the stage draw so the UI draws between renderBegin and
		// renderOverlays, and only once assets are ready.
		if (sessionReady)
		{
			session.renderBegin();
			session.renderUI(stage.getBatch());
		}
		super.render();
		if (sessionReady)
		{
			session.renderOverlays();
		}
	}
	
	public void show() 
	{
		super.show();
		// When any load is needed, screenShown stays false so a later show call runs setup again.
		if (!screenShown)
		{
			Deferred loadCallback = null;
			boolean needsLoad = false;
			// With no session and no loaded dungeon, the dungeon is requested and the loading
			// screen waits on that request; no session is made yet, so a later show with the
			// dungeon present takes the other branch.
			if (session == null)
			{
				Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
				if (player.getCurrentDungeon() == null)
				{
					loadCallback = BaseGame.getInstance().getServerConnection().request("dungeon/show", SyncResponse.class, "GET", "id", player.current_dungeon_id);
					needsLoad = true;
				}
				else
				{
					// A loaded dungeon with a zero current id is treated as invalid and stops
					// setup with an exception.
					if (player.current_dungeon_id == 0)
					{
						throw new RuntimeException("Game cannot load when player has no active dungeon.");
					}
					// The dungeon is already loaded, so build the board scene from it.
					session = new BoardScene(player.getCurrentDungeon());
					session.addListener((BoardScene.Refreshable)this);
					session.loadShaderConfig("default");
					
					// Assets still downloading or loading also route to the loading screen.
					needsLoad = !checkAssetsLoaded();
				}
			}
			else
			{
				needsLoad = !checkAssetsLoaded();
			}
			
			if (needsLoad)
			{
				ScreenManager screenManager = BaseGame.getInstance().getScreenManager();
				LoadingScreen loadingScreen = new LoadingScreen(screenManager, BaseGame.getInstance().getSkin(), loadCallback);
				screenManager.pushScreen(loadingScreen, true);
			}
			else
			{
				// Bound before refreshShopButton, which needs player and dungeon;
				// refreshShopButton in turn decides the escape button visibility checked below.
				bindPlayerState();
				refreshShopButton();
				playPogAnimations();
				
				TipScreen.queueEvent("DUNGEON_START");
				if (escapeButtonGroup.isVisible())
				{
					TipScreen.queueEvent("ESCAPE_BUTTON_VISIBLE");
				}
				
				RateUsRequest.checkRateUsFlow();
				
				screenShown = true;
			}
		}
	}
	
	@Override
	public boolean tap(float x, float y, int count, int button) 
	{
		// A tap is forwarded to the session's touchDown handler before the base screen sees it.
		return session.touchDown(x, y, count, button) || super.tap(x, y, count, button);
		
	}
	
	@Override
	public boolean touchDown(float x, float y, int pointer, int button) 
	{
		// Touch down is forwarded to the session's touchUp handler, again before the base screen.
		return session.touchUp(x, y, pointer, button) || super.touchDown(x, y, pointer, button);
	}



	public void update(float delta) 
	{
		if (session != null)
		{
			// Attachments are synced before the session advances, so attached tiles follow the UI
			// layout from the previous frame.
			session.syncUIAttachments(this);
			session.update(delta);
		}
		super.update(delta);
	}
}
