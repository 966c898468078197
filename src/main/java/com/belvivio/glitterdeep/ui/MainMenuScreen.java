/*
 * Shows the main menu as a 3D town: one entity is built per node of the level's "town" model, and
 * signs and child models are attached to those buildings by bone name. Taps pick a building, which
 * then opens a shop, the campaign or the character options. Once the scene and camera are ready,
 * show() hands the player to onPlayerLoaded, which fills the currency labels, energy timer and
 * character sprite. It then chains an optional camera dolly, the rate-us flow, the MOTD and a menu
 * refresh that updates signs, tournaments and offers, shows unopened offers one by one and finally
 * queues unlock tips. buildingsById, scene and the ready flag are shared by the building classes,
 * setup, rendering and teardown.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.SnapshotArray;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.glitterdeep.core.BoardConfig;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.Level;
import com.belvivio.glitterdeep.core.ModelEntry;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Bundle;
import com.belvivio.glitterdeep.net.ConfigResponse;
import com.belvivio.glitterdeep.net.Offer;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.RateUsRequest;
import com.belvivio.glitterdeep.net.Shop;
import com.belvivio.glitterdeep.net.Sprite;
import com.belvivio.net.SyncedObject;
import com.belvivio.tween.Matrix4Accessor;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.RaycastPlaneCameraController;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.ui.screens.actors.ButtonDescriptor;
import com.belvivio.ui.screens.actors.TableDescriptor;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;
import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import java.util.Iterator;

/**
 * Registered as a player update listener in onPlayerLoaded so that onUpdate refreshes the UI when
 * the player changes; hide and dispose unregister it from the current player.
 */
public class  MainMenuScreen extends Screen implements SyncedObject.UpdateListener {

	/**
	 * Entity for one node of the town model. It is not pickable unless a subclass enables it, and
	 * subclasses react to taps and refreshes by overriding onTouched and onRefresh.
	 */
	public class Building extends Entity {
		private String buildingId;
		/**
		 * signResolved records that the lookup has run, so a building without a sign caches null
		 * and is not searched again.
		 */
		private BuildingSign signCache = null;
		private boolean signResolved = false;

		/**
		 * Builds no model instance. Signs and child models use this form and create their own
		 * instance.
		 */
		public Building(String nodeId) {
			buildingId = nodeId;
			setPickable(false);
		}

		public Building(ModelEntry model, String buildingId) {
			this(buildingId);
			// The instance holds only the node named buildingId from the shared town model, so
			// each building renders its own piece of the map.
			ModelInstance modelInstance = new ModelInstance(model.getModel(), buildingId);
			initModelInstance(modelInstance, model.getScale());
		}

		public String getBuildingId() {
			return buildingId;
		}

		@Override
		public void initModelInstance(ModelInstance modelInstance, float x, float y, float z) {
			// Moves the node's local translation, rotation and scale into the entity transform,
			// then resets the node to identity. The offset is then carried once by the entity and
			// not again by the node. calculateTransforms rebuilds the node transforms after the
			// reset.
			Node node = modelInstance.nodes.get(0);
			_transform.set(node.translation, node.rotation, node.scale);
			node.translation.set(0, 0, 0);
			node.rotation.idt();
			node.scale.set(1, 1, 1);
			modelInstance.calculateTransforms();
			super.initModelInstance(modelInstance, x, y, z);
		}

		/**
		 * The base handler only logs. Subclasses call it first and then act.
		 */
		public void onTouched(float x, float y, int pointer, int button) {
			Log.info("Touched building: {0}", buildingId);
		}

		/**
		 * Hook called on every building by refreshMainMenu. Plain buildings do nothing.
		 */
		public void onRefresh() {

		}

		/**
		 * Looks up "<buildingId>_Sign" in the outer buildingsById on the first call only. If that
		 * call happens before the sign is registered, null stays cached.
		 */
		public BuildingSign getSign() {
			if (!signResolved) {
				String signName = getBuildingId() + "_Sign";
				Building sign = buildingsById.get(signName);
				if (sign != null) {
					signCache = (BuildingSign) sign;
				}

				signResolved = true;
			}

			return signCache;
		}

		/**
		 * Called on every building when the screen hides, so any running sign tween is stopped at
		 * once.
		 */
		public void hideSign() {
			BuildingSign sign = getSign();
			if (sign != null) {
				sign.hideNow();
			}
		}
	}

	/**
	 * Building mapped to a shop through the player's model-to-shop table. It is pickable, and its
	 * sign shows when something in the shop is affordable.
	 */
	public class ShopBuilding extends Building {
		private String shopId;

		public ShopBuilding(ModelEntry activeModel, String modelName, String shopId) {
			super(activeModel, modelName);

			this.shopId = shopId;
			setPickable(true);
		}

		// Request the shop inventory and show the sign indicator if the player
		// can afford any bundle
		@Override
		public void onRefresh() {
			// The inventory is only requested when there is a sign to show. The reply arrives
			// asynchronously; a failure is logged and the sign stays hidden.
			BuildingSign sign = getSign();
			if (sign != null) {
				Deferred boundShopInventory = BaseGame.getInstance().getServerConnection().request("shop/inventory",
						Shop.class, "GET", new Object[]{"id", shopId});

				boundShopInventory.addCallback(new Callback() {
					@Override
					public Object call(Object result, Object... arguments) {
						if (result instanceof Throwable) {
							Log.logException((Throwable) result);
						} else {
							Shop shop = (Shop) result;
							notifyIfAffordable(shop);
						}

						return null;
					}
				});
			}
		}

		// Dismiss the sign, dolly the camera toward the tap and open the shop
		@Override
		public void onTouched(final float x, final float y, int pointer, int button) {
			super.onTouched(x, y, pointer, button);

			onShopSelected(this, x, y, pointer, button);
		}

		public String getShopId() {
			return shopId;
		}

		/**
		 * Nothing is shown for a locked shop (lock not null) or when no Player is loaded. Bundles
		 * with a null cost are skipped, and the loop stops at the first bundle that
		 * checkCostSilent accepts, so showAnimated runs at most once per refresh.
		 */
		private void notifyIfAffordable(Shop shop) {
			BuildingSign sign = getSign();
			if (sign == null || shop == null || shop.lock != null) {
				return;
			}
			Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
			if (player == null) {
				return;
			}

			for (Bundle bundle : shop.bundles) {
				if (bundle.cost != null && player.checkCostSilent(bundle.cost)) {
					sign.showAnimated();
					return;
				}
			}
		}
	}

	/**
	 * Pickable entrance whose tap pushes the campaign selection screen.
	 */
	public class MineEntranceBuilding extends Building {
		public MineEntranceBuilding(ModelEntry model, String buildingId) {
			super(model, buildingId);

			setPickable(true);
		}

		@Override
		public void onTouched(float x, float y, int pointer, int button) {
			super.onTouched(x, y, pointer, button);

			enterCampaign(x, y, pointer, button);
		}
	}

	/**
	 * Pickable elevator whose sign acts as a one-time notification backed by a settings flag.
	 */
	public class MineElevatorBuilding extends Building {
		public MineElevatorBuilding(ModelEntry model, String buildingId) {
			super(model, buildingId);

			setPickable(true);
		}

		// Show the animated sign while the mine entrance notification is enabled
		@Override
		public void onRefresh() {
			BuildingSign sign = getSign();
			if (sign != null) {
				// The flag is cleared by onTouched below, so once the player has tapped the
				// elevator, later refreshes leave its sign hidden.
				if (BaseGame.getInstance().getSettings().getBoolean("notify_mine_entrance")) {
					sign.showAnimated();
				}
			}
		}

		// Turns off the notification, dismisses the sign and shows the character options screen
		@Override
		public void onTouched(float x, float y, int pointer, int button) {
			super.onTouched(x, y, pointer, button);

			BaseGame.getInstance().getSettings().putBoolean("notify_mine_entrance", false);
			onMineElevatorSelected(this, x, y, pointer, button);
		}
	}

	/**
	 * Pop-up indicator attached as a child of a building. It animates the scale of its own
	 * transform, and only one tween runs at a time because each create method kills the previous
	 * one first.
	 */
	public class BuildingSign extends Building {

		private BaseTween animation;

		public BuildingSign(ModelEntry model) {
			// The id is the model entry name ending in "_Sign", which is the key Building.getSign
			// looks for.
			super(model.getName());
			// Creates the model instance.
			createModelInstance(model.getModel());
			// Signs start hidden and appear only through showAnimated.
			hideNow();
		}

		private void stopAnimation() {
			if (animation != null) {
				animation.kill();
				animation = null;
			}
		}

		/**
		 * Pop-in: scale is forced to 0, grows to 1.05 over 0.166s, then settles to 1 over 0.06s,
		 * about 0.226s in all.
		 */
		private BaseTween createOpenAnimation() {
			stopAnimation();

			Matrix4Accessor.setScale(getTransform(), 0, 0, 0);

			Timeline popupAnimation = Timeline.createSequence();
			popupAnimation.push(Tween.to(getTransform(), Matrix4Accessor.SXYZ, 0.166f)
					.target(1.05f, 1.05f, 1.05f));
			popupAnimation.push(Tween.to(getTransform(), Matrix4Accessor.SXYZ, 0.06f)
					.target(1, 1, 1));
			popupAnimation.start(BaseGame.getInstance().getTweenManager());
			animation = popupAnimation;
			return animation;
		}

		/**
		 * Idle pulse started after the pop-in: 1 to 1.05 in 0.06s, back to 1 in 0.166s, repeated
		 * without end with a 0.774s delay, so one beat is about 0.06 + 0.166 + 0.774 = 1.0s.
		 */
		private BaseTween createCloseAnimation() {
			stopAnimation();

			Matrix4Accessor.setScale(getTransform(), 1, 1, 1);

			Timeline popupAnimation = Timeline.createSequence();
			popupAnimation.push(Tween.to(getTransform(), Matrix4Accessor.SXYZ, 0.06f)
					.target(1.05f, 1.05f, 1.05f));
			popupAnimation.push(Tween.to(getTransform(), Matrix4Accessor.SXYZ, 0.166f)
					.target(1, 1, 1));
			// Repeat the pulse indefinitely with a pause in between
			popupAnimation.repeat(Tween.INFINITY, 0.774f);

			popupAnimation.start(BaseGame.getInstance().getTweenManager());
			animation = popupAnimation;
			return animation;
		}

		/**
		 * Shrink-out: a short bump to 1.05, then down to scale 0 over 0.166s. Visibility is left
		 * on, so the sign remains visible at zero scale.
		 */
		private BaseTween createHideAnimation() {
			stopAnimation();

			Matrix4Accessor.setScale(getTransform(), 1, 1, 1);

			Timeline ease = Timeline.createSequence();
			ease.push(Tween.to(getTransform(), Matrix4Accessor.SXYZ, 0.06f)
					.target(1.05f, 1.05f, 1.05f));
			ease.push(Tween.to(getTransform(), Matrix4Accessor.SXYZ, 0.166f)
					.target(0f, 0f, 0f));
			ease.start(BaseGame.getInstance().getTweenManager());
			animation = ease;
			return animation;
		}

		/**
		 * Kills any tween and hides the sign at once, keeping whatever scale it had. The next
		 * showAnimated sets the scale back to 0 before growing.
		 */
		public void hideNow() {
			stopAnimation();
			setVisible(false);
		}

		/**
		 * Makes the sign visible, runs the pop-in and, through the watcher's callback, switches to
		 * the endless pulse once the pop-in finishes.
		 */
		public void showAnimated() {
			setVisible(true);
			CompletionWatcher animation = new CompletionWatcher(createOpenAnimation());
			animation.addCallback(new Callback() {
				@Override
				public Object call(Object result, Object... arguments) {
					createCloseAnimation();
					return null;
				}
			});
		}

		/**
		 * Returns a Deferred tied to the shrink tween so callers can wait for it before opening
		 * another screen.
		 */
		public Deferred dismissAnimated() {
			return new CompletionWatcher(createHideAnimation());
		}
	}

	/**
	 * Created by loadScene and disposed by clearScene or dispose; render and update use it.
	 */
	private World scene;

	/**
	 * Keyed by town node id or by model entry name. It holds buildings, signs and child models,
	 * and stays null until the first buildScene, which is why hide checks it.
	 */
	private ObjectMap<String, Building> buildingsById;

	/**
	 * True once buildScene has run and the camera controller exists. It gates rendering and is
	 * cleared by clearScene.
	 */
	private boolean ready;

	private RaycastPlaneCameraController cameraController;

	/**
	 * Entity built for the "tag_character" node. The selected character's sprite hangs off it as a
	 * child.
	 */
	private Building characterBuilding;

	/**
	 * The character currently shown. setCharacter compares by reference, so a new Character object
	 * rebuilds the sprite even when the data is the same.
	 */
	private com.belvivio.glitterdeep.net.Character character;

	/**
	 * Seconds counted since the last refresh, subtracted from the player's next_energy_refill_time
	 * to drive the countdown.
	 */
	private float energyElapsed = 0;

	/**
	 * Buildings drawn with the selection pass in render. They are kept invisible so the scene's
	 * normal pass skips them.
	 */
	private Array<Building> selectedBuildings = new Array<Building>();

	/**
	 * Created lazily by renderSelection with the "selection" shader.
	 */
	private ModelBatch modelBatch = null;

	private  Image energyInfinite;

	/**
	 * Set when the scene is built, then consumed once by onPlayerLoaded to run the opening dolly
	 * to the mine entrance.
	 */
	private boolean pendingCameraSetup = false;

	Vector3 tempVector = new Vector3();

	private Table currencyBar;

	private Label energyText;

	private Label goldText;

	private Label gemsText;

	/**
	 * Receives fireEvent events, per-frame updates and tournament reloads.
	 */
	private TournamentPanel eventHandler;

	private Group energyTimerGroup;

	private Label energyTimerValue;

	private Table offersTable;

	/**
	 * Template descriptor and its table cell, used by refreshOffers to build one button per offer
	 * with the same layout as the XML.
	 */
	private ButtonDescriptor offerButtonDescriptor;

	private TableDescriptor.Cell offerCell;

	/**
	 * Rebuilt by refreshOffers; showNextOffer walks it in order and update ticks each entry.
	 */
	private Array<OfferButton> offerViews;

	public MainMenuScreen(ScreenManager screenManager, DSGSkin skin) {
		// Actors come from the XML layout by name. currencyBar and energyInfinite are null-checked
		// later because the layout may not define them.
		super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/mainmenu_v2.xml"));

		currencyBar = this.getActor("currencyBar");

		energyText = this.getActor("energyText");
		goldText = this.getActor("goldText");
		gemsText = this.getActor("gemsText");
		energyInfinite = this.getActor("energyInfinite");

		energyTimerGroup = this.getActor("energyTimerGroup");
		energyTimerValue = this.getActor("energyTimerValue");

		// Hidden until updateEnergyTimer finds a positive countdown.
		energyTimerGroup.setVisible(false);

		eventHandler = new TournamentPanel(this);

		offersTable = this.getActor("offers");
		offerButtonDescriptor = (ButtonDescriptor) getActorDescriptor("offerButton");
		TableDescriptor offersDescriptor = (TableDescriptor) getActorDescriptor("offers");
		offerCell = offersDescriptor.cellDescriptorFor(offerButtonDescriptor);

		offerViews = new Array<OfferButton>();
	}

	/**
	 * The +1 rounds the countdown up. With next_energy_refill_time 125 and nothing elapsed,
	 * (int)(125 + 1) = 126 shows 2 min 6 s. Once 126 seconds have elapsed the value is 0 and the
	 * group hides. With infinite energy nothing is counted and visibility is left unchanged.
	 */
	private void updateEnergyTimer(float deltaSeconds) {
		if (energyTimerGroup != null) {
			Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

			// If player has infinite energy entitlement, don't update the timer
			if (!player.hasEntitlement("infinite_energy")) {
				energyElapsed += deltaSeconds;

				// Show time remaining
				int timeToNextEnergy = (int) (player.next_energy_refill_time - energyElapsed + 1);
				if (timeToNextEnergy > 0) {
					// Show the timer group
					energyTimerGroup.setVisible(true);

					int minutes = timeToNextEnergy / 60;
					int seconds = timeToNextEnergy - minutes * 60;
					energyTimerValue.setText(Localization.get("ENERGY_TIMER_VALUE", minutes, seconds));
				} else {
					// Hide the timer group
					energyTimerGroup.setVisible(false);
				}
			}
		}
	}

	private void enterCampaign(float x, float y, int pointer, int button) {
		ConfigResponse config = ((GlitterdeepApp) BaseGame.getInstance()).getServerConfig();
		// Opens the campaign named by the server config's default_campaign.
		_screenManager.pushScreen(new DungeonSelectionScreen(config.default_campaign, _screenManager, _skin),
				true);

		AudioManager.getInstance().playSound("sfx/building_select.mp3");
	}

	/**
	 * Builds entities in two passes. Town model nodes come first, so that the second pass can
	 * attach signs and decorations to them by bone name.
	 */
	private void buildScene(Level level) {
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

		ModelEntry townMapModelEntry = level.getModel("town");
		Model townMapModel = townMapModelEntry.getModel();
		buildingsById = new ObjectMap<String, Building>();

		// Generate the entities for all of the buildings
		for (Iterator<Node> iterator = townMapModel.nodes.iterator(); iterator.hasNext(); ) {
			Node node = iterator.next();

			// Does the building have an associated shop?
			Building building = null;
			// The shop mapping is checked first, so a node with a shop id becomes a ShopBuilding
			// even if its name matches the elevator or entrance checks.
			String shopId = player.getShopIDForModel(node.id);
			if (shopId != null) {
				building = new ShopBuilding(townMapModelEntry, node.id, shopId);
			}
			// Is it an elevator/lift?
			else if ("MineElevator".equals(node.id)) {
				building = new MineElevatorBuilding(townMapModelEntry, node.id);
			}
			// Is it a mine entrance?
			else if ("Building_MineEntrance".equals(node.id)) {
				building = new MineEntranceBuilding(townMapModelEntry, node.id);
			}
			// Otherwise, just a building
			else {
				building = new Building(townMapModelEntry, node.id);
			}

			if (building != null) {
				scene.addEntity(building);
				buildingsById.put(node.id, building);
			}

			// Is it the character 'building'?
			if ("tag_character".equals(node.id)) {
				characterBuilding = building;
			}
		}

		// Configure all other entities
		for (ModelEntry modelEntry : level.getModels().values()) {

			// Already configured as a building?
			if (modelEntry == townMapModelEntry) {
				continue;
			}

			// Does the model derive from the town map?
			if ("town".equals(modelEntry.getParentName())) {

				Building entity = null;

				// Is it a building sign?
				if (modelEntry.getName().endsWith("_Sign")) {
					entity = new BuildingSign(modelEntry);
				} else {
					entity = new Building(modelEntry.getName());
					entity.createModelInstance(modelEntry.getModel());
				}

				if (entity != null) {
					buildingsById.put(entity.getBuildingId(), entity);

					// Attach sign/effect to target building as child
					Entity target = buildingsById.get(modelEntry.getBoneName());
					target.addChild(entity);
				}
			} else {
				// Create generic entity
				level.addModelEntity(modelEntry);
			}
		}
	}

	private void setCharacter(com.belvivio.glitterdeep.net.Character character) {
		// A reference check, so refreshes that return the same Character object leave the sprite
		// alone.
		if (this.character != character) {
			this.character = character;

			// Delete the prior character entity
			SnapshotArray<Entity> characterEntities = characterBuilding.getChildren();
			// begin/end hand out a snapshot, so each remove() can change the children array
			// without upsetting this loop.
			Entity[] entities = characterEntities.begin();
			for (int i = 0, count = characterEntities.size;
				 i < count; ++i) {
				Entity entity = entities[i];
				entity.remove();
			}
			characterEntities.end();

			// Create the new character entity
			Entity characterEntity = character.sprite.createEntity(Sprite.SpriteToken.class);

			// Attach sprite to tag
			characterBuilding.addChild(characterEntity);
			ModelInstance tagModel = characterBuilding.getModelInstance();
			Node tagNode = tagModel.nodes.first();
			// The sprite takes the local transform of the tag model's first node, then rotates 90
			// degrees about X.
			characterEntity.getTransform().set(tagNode.localTransform);
			characterEntity.getTransform().rotate(1, 0, 0, 90);
		}
	}

	private void onPlayerLoaded(final Player player) {
		// The UI is filled before the listener is added, so onUpdate only handles later changes.
		refreshPlayer(player, true);

		// Refresh the UI when player attributes change
		player.addUpdateListener(this);

		// The camera is reset and starts taking input before any dolly is requested.
		cameraController.reset();
		_screenManager.addInputProcessor(cameraController);

		((GlitterdeepApp) BaseGame.getInstance()).playTrack(0);

		// Only the first load after buildScene dollies to the mine entrance, and the rate-us flow
		// waits for that dolly. Later loads start the flow at once.
		if (pendingCameraSetup) {
			pendingCameraSetup = false;

			dollyToMineEntrance().addCallback(new Callback() {
				@Override
				public Object call(Object result, Object... arguments) {
					return showRateUsFlow(player);
				}
			});
		} else {
			showRateUsFlow(player);
		}
	}

	private void refreshPlayer(Player player, boolean loading) {
		updateCurrency(player);

		// Show active character
		setCharacter(player.getSelectedCharacter());

		// When no refill is pending, elapsed is set one second past the refill time so the
		// countdown evaluates to 0 and the timer hides; with a time of 300, 300 - 301 + 1 = 0.
		energyElapsed = player.next_energy_refill_amount > 0 ? 0 : player.next_energy_refill_time + 1;
		updateEnergyTimer(0);
	}

	private void onShopSelected(final ShopBuilding building, float x, float y, int pointer, int button) {
		AudioManager.getInstance().playSound("sfx/building_select.mp3");

		// Dismiss the sign, if the building has one, and dolly the camera, then show shop screen
		BuildingSign sign = building.getSign();
		// Deferred.succeed(null) stands in when there is no sign, so the shop always waits on both
		// parts. The camera dollies for 0.5s from the tap toward 30% of the screen height, which
		// is y 576 on a 1920 pixel tall screen.
		DeferredAll all = new DeferredAll(sign != null ? sign.dismissAnimated() : Deferred.succeed(null),
				cameraController.dollyTo(x, y, x, Gdx.graphics.getHeight() * 0.3f, 0.5f));

		final String shopId = building.getShopId();

		all.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... arguments) {
				ShopScreen.openShop(shopId, _screenManager, _skin);
				return null;
			}
		});
	}

	private void onMineElevatorSelected(MineElevatorBuilding building, float x, float y, int pointer, int button) {
		AudioManager.getInstance().playSound("sfx/building_select.mp3");

		// Dismiss the sign, then show character options screen
		final ScreenManager screenManager = _screenManager;
		final DSGSkin skin = _skin;

		BuildingSign sign = building.getSign();
		// Same wait as the shop path but without a camera move: the character options screen opens
		// after the sign shrinks, or at once when there is none.
		Deferred watcher = sign != null ? sign.dismissAnimated() : Deferred.succeed(null);
		watcher.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... arguments) {
				screenManager.pushScreen(new CharacterOptionsScreen(screenManager, skin), true);
				return null;
			}
		});
	}

	/**
	 * Chain step: once the rate-us check completes, the MOTD step runs, which in turn leads to
	 * refreshMainMenu.
	 */
	private Deferred showRateUsFlow(final Player player) {
		Deferred rateUsDialog = RateUsRequest.checkRateUsFlow();
		rateUsDialog.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... arguments) {
				return showMotd(player);
			}
		});

		return rateUsDialog;
	}

	/**
	 * Returns null when there is no MOTD. In that case the menu is refreshed at once instead of
	 * after the dialog closes.
	 */
	private Deferred showMotd(final Player player) {
		Deferred motdDialog = null;

		// Show MOTD, if it exists
		if (player.motd != null) {
			motdDialog = ConfirmScreen.showConfirm(player.motd.title, player.motd.message,
					Localization.get("OK"), null);

			// Refresh the main menu after motd
			motdDialog.addCallback(new Callback() {
				@Override
				public Object call(Object result, Object... arguments) {
					refreshMainMenu();
					return null;
				}
			});

			// Remove message so it doesn't restart when coming back to main menu
			player.motd = null;
		} else {
			refreshMainMenu();
		}

		return motdDialog;
	}

	/**
	 * Called at the end of the post-load chain.
	 */
	private void refreshMainMenu() {
		// The player may have logged out while the town's opening camera dolly ran.
		if (BaseGame.getInstance().getDeserializer().findFirst(Player.class) == null) {
			return;
		}

		// Give all buildings a chance to refresh their signs/indicators
		for (Building building : buildingsById.values()) {
			building.onRefresh();
		}

		// Notify tournament events
		eventHandler.reloadTournaments();

		// Show any offers
		refreshOffers();

		// Wait on new offers first, then notify of any unlocked items
		Deferred nextOffer = showNextOffer();

		nextOffer.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... arguments) {
				showUnlockMessages();
				return null;
			}
		});
	}

	/**
	 * Infinite energy swaps the energy count for the infinite icon; gold and gems are always
	 * updated.
	 */
	private void updateCurrency(Player player) {
		// Show active currencies and values
		if (player.hasEntitlement("infinite_energy")) {
			energyText.setVisible(false);

			if (energyInfinite != null) {
				energyInfinite.setVisible(true);
			}
		} else {
			energyText.setVisible(true);
			energyText.setText(GameUtils.localize(player.energy));

			if (energyInfinite != null) {
				energyInfinite.setVisible(false);
			}
		}

		goldText.setText(GameUtils.localize(player.gold));
		gemsText.setText(GameUtils.localize(player.gems));

		// Currency bar needs to be refreshed after changing text
		if (currencyBar != null) {
			currencyBar.invalidate();
		}
	}

	/**
	 * Runs after every refreshMainMenu, so tips are queued again on each pass. More than one
	 * character queues CHARACTER_UNLOCK, and any character with more than one unlocked tile queues
	 * MULTIPLE_TILES_UNLOCKED; both may be queued.
	 */
	private void showUnlockMessages() {
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
		boolean isTiledCharacter = false;

		if (player.characters.size > 1) {
			TipScreen.queueEvent("CHARACTER_UNLOCK");
		}

		for (com.belvivio.glitterdeep.net.Character heroicEntity : player.characters) {
			if (heroicEntity.unlocked_tiles.length > 1) {
				isTiledCharacter = true;
				break;
			}
		}

		if (isTiledCharacter) {
			TipScreen.queueEvent("MULTIPLE_TILES_UNLOCKED");
		}
	}

	/**
	 * Loads the scene at most once until clearScene. The town is built only when the download and
	 * asset managers both report progress of exactly 1.0. Otherwise the method returns false and
	 * show pushes the loading screen.
	 */
	private boolean setupCamera() {
		// Configure the game scene
		if (scene == null) {
			loadScene();
		}

		if (!ready
				&& BaseGame.getInstance().getDownloadManager().getProgress() == 1.0f
				&& BaseGame.getInstance().getAssetManager().getProgress() == 1.0f) {

			pendingCameraSetup = true;
			buildScene(scene.getLevel());

			BoardConfig config = BaseGame.getInstance().getConfig();

			// Ground plane with normal (0, 0, -1) at distance 0, the z = 0 plane, which the
			// controller raycasts against.
			Plane ground = new Plane(new Vector3(0, 0, -1), 0);
			cameraController = new RaycastPlaneCameraController(scene.getCamera(), ground);
			// A zoom range of 0 to 0 fixes the zoom. The first dolly bounds run from 0 to -(maxY -
			// minY), so minY 10 and maxY 40 give -30; the other bounds are 0.
			cameraController.setZoomRange(0, 0);
			cameraController.setDollyRange(0, -(config.townCamera.maxY - config.townCamera.minY), 0, 0, 0, 0);

			// Refresh the camera
			scene.getCamera().update();

			ready = true;
		}

		return ready;
	}

	/**
	 * Creates the World, sets up the orthographic town camera and loads the level and both shader
	 * configs; "selection" is the one renderSelection uses.
	 */
	private void loadScene() {
		BoardConfig config = BaseGame.getInstance().getConfig();

		scene = new World();

		// Height over width, so the view height follows the screen shape. A config width of 20 on
		// a 1080x1920 portrait screen gives a view about 35.6 units tall.
		float aspect = (float) Gdx.graphics.getHeight() / (float) Gdx.graphics.getWidth();
		float distance = config.townCamera.width;
		scene.setupOrthoCameras(new Vector3(0, -config.townCamera.minY, distance),
				new Vector3(0, -config.townCamera.minY, 0),
				distance, distance * aspect,
				config.townCamera.near, config.townCamera.far);

		// Tilt the camera down
		scene.getCamera().rotate(config.townCamera.angle, 1, 0, 0);

		scene.loadLevel("scenes/mainmenu.xml");
		scene.loadShaderConfig("default");
		scene.loadShaderConfig("selection");
	}

	/**
	 * Scrolls the camera over 2.5s so the mine entrance lands in view.
	 */
	private Deferred dollyToMineEntrance() {
		Deferred completion;

		Pool<Vector3> vectorPool = Pools.get(Vector3.class);
		Vector3 position = vectorPool.obtain();
		position.set(buildingsById.get("Building_MineEntrance").getBounds().center);
		// project gives screen coordinates with the origin at the bottom left, so height - y turns
		// the entrance centre into the top-down coordinate the dolly call takes.
		scene.getCamera().project(position);
		completion = cameraController.dollyToMin(0,
				Gdx.graphics.getHeight() - position.y,
				2.5f);
		// The pooled vector goes back once its value has been used.
		vectorPool.free(position);

		return completion;
	}

	/**
	 * Opens the first unopened offer and, when it completes, calls itself to find the next one, so
	 * offers appear one at a time. When none are left it returns an already-succeeded Deferred.
	 * This relies on openOffer making isOpened true; otherwise the same offer would open again.
	 */
	private Deferred showNextOffer() {
		for (OfferButton offerView : offerViews) {

			if (!offerView.isOpened()) {
				Deferred offerCompletion = offerView.openOffer(OfferButton.OfferTrigger.MAIN_MENU_SHOWN);

				// Once this offer completes, present the next unopened one
				offerCompletion.addCallback(new Callback() {
					@Override
					public Object call(Object result, Object... arguments) {
						return showNextOffer();
					}
				});

				return offerCompletion;
			}
		}

		return Deferred.succeed(null);
	}

	/**
	 * ready is cleared even when there is no scene, so the next setupCamera always rebuilds.
	 */
	public void clearScene() {
		if (scene != null) {
			scene.dispose();
			scene = null;

			character = null;
			characterBuilding = null;
			selectedBuildings.clear();
		}
		ready = false;
	}

	@Override
	public void onUpdate(SyncedObject object) {
		if (object instanceof Player) {
			Player player = (Player) object;
			refreshPlayer(player, false);
		}
	}


	/**
	 * Membership is checked by identity, not equals.
	 */
	public boolean isSelected(Building building) {
		return selectedBuildings.contains(building, true);
	}

	/**
	 * Returns true only when a building is newly selected. Deselecting, or selecting one that is
	 * already selected, returns false. Selected buildings are made invisible so only
	 * renderSelection draws them.
	 */
	public boolean setSelected(Building building, boolean selected) {
		boolean isSelected = false;
		if (selected && !selectedBuildings.contains(building, true)) {
			// Make original invisible during overlay
			building.setVisible(false);

			selectedBuildings.add(building);

			isSelected = true;
		}

		// Turning off
		else if (!selected) {
			// Make original visible
			building.setVisible(true);

			selectedBuildings.removeValue(building, true);
		}

		return isSelected;
	}

	/**
	 * Toggles selection: an unselected building is selected (true), a selected one is deselected
	 * (false). An unknown name returns false.
	 */
	public boolean selectBuilding(String modelNodeName) {
		Building building = buildingsById.get(modelNodeName);
		boolean isSelected = false;

		if (building != null) {
			if (!isSelected(building)) {
				isSelected = true;
			}

			isSelected = setSelected(building, isSelected);
		}

		return isSelected;
	}

	/**
	 * The town is torn down before the HUD screen is pushed.
	 */
	public void openCampaign() {
		clearScene();

		_screenManager.pushScreen(new GameHudScreen(_screenManager, _skin), true);
	}

	@Override
	public void dispose() {
		super.dispose();

		// The listener added in onPlayerLoaded is removed from whichever Player is current.
		BaseGame.getInstance().getDeserializer().findFirst(Player.class).removeUpdateListener(this);

		if (scene != null) {
			scene.dispose();
			scene = null;
		}
	}

	/**
	 * The table and views are cleared first, so repeated calls never stack buttons. An empty offer
	 * list just hides the table.
	 */
	public void refreshOffers() {
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

		// Format and display offers
		offersTable.clear();
		offerViews.clear();
		if (player.offers.size < 1) {
			offersTable.setVisible(false);
		} else {
			// Recording is turned off while buttons are parsed from the template and turned back
			// on after the loop.
			ActorDescriptor.setRecordInScreenOnCreate(false);

			for (Offer offer : player.offers) {
				// Show offer
				Button offerButton = (Button) parseActor(offerButtonDescriptor);

				OfferButton offerView = new OfferButton(offerButton, offer);
				offerViews.add(offerView);

				offersTable.row();
				// Each offer gets its own row, with the template cell's settings applied to the
				// new button.
				offerCell.applyAll(this, offersTable.add(offerButton));
			}

			ActorDescriptor.setRecordInScreenOnCreate(true);

			offersTable.invalidateHierarchy();

			offersTable.setVisible(true);
		}
	}

	@Override
	public void fireEvent(String event) {
		super.fireEvent(event);

		// Show options screen
		if ("onOptionsClicked".equals(event)) {
			_screenManager.pushScreen(new OptionsScreen(_screenManager, _skin), true);
		}

		// Dispatch to event handler
		if (eventHandler != null) {
			// Every event, including onOptionsClicked, is also passed to the tournament panel.
			eventHandler.handleEvent(event);
		}
	}

	@Override
	public void hide() {
		// The player listener and camera input are removed while the screen is hidden;
		// onPlayerLoaded adds both again.
		BaseGame.getInstance().getDeserializer().findFirst(Player.class).removeUpdateListener(this);
		_screenManager.removeInputProcessor(cameraController);

		// Hide all signs
		if (buildingsById != null) {
			for (Building building : buildingsById.values()) {
				building.hideSign();
			}
		}

		super.hide();
	}

	/**
	 * Draw order: scene pass, selection pass for selected buildings, the UI stage, then scene
	 * overlays on top.
	 */
	@Override
	public void render() {
		if (ready) {
			scene.renderBegin();

			// Render selected buildings with the selection highlight
			for (Building building : selectedBuildings) {
				renderSelection(building);
			}
		}

		super.render();

		// Overlays are rendered after the stage
		if (ready) {
			scene.renderOverlays();
		}
	}

	/**
	 * Draws a selected building in two passes: first with the "selection" shader and no face
	 * culling, then normally after the depth buffer is cleared so the real model draws over the
	 * highlight. The building is visible only for this method's duration.
	 */
	private void renderSelection(Building building) {
		if (modelBatch == null) {
			modelBatch = new ModelBatch(new DefaultShaderProvider() {
				@Override
				protected Shader createShader(Renderable renderable) {
					return scene.createShader(renderable, "selection", true, null);
				}
			});

			// Disable face culling
			modelBatch.getRenderContext().setCullFace(GL20.GL_NONE);
		}

		// Render the selection pass
		building.setVisible(true);
		modelBatch.begin(scene.getCamera());
		modelBatch.render(building);
		modelBatch.end();

		// Clear depth buffer before real render
		Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);

		// Render
		ModelBatch batch = scene.getModelBatch();
		batch.begin(scene.getCamera());
		batch.render(building, scene.getLevel().getEnvironment());
		batch.end();

		building.setVisible(false);
	}

	/**
	 * A dungeon already in progress skips the town and goes straight to the campaign HUD.
	 * Otherwise the town is built if assets are ready, or the loading screen is shown.
	 */
	@Override
	public void show() {
		super.show();

		// VALIDATE: Has an active game already been loaded?
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

		if (player.current_dungeon_id != 0) {
			openCampaign();
		} else
			// VALIDATE: the board must be loaded before the player can be
			if (!setupCamera()) {
				ScreenManager screenManager = BaseGame.getInstance().getScreenManager();
				// Show loading screen
				screenManager.pushScreen(new LoadingScreen(screenManager, BaseGame.getInstance().getSkin()), true);
			} else {
				onPlayerLoaded(player);
			}
	}

	@Override
	public boolean tap(float x, float y, int pointer, int button) {
		boolean handled = false;

		// Did tap intersect with any entities?
		Entity subject = scene.pickEntity(x, y);

		if (subject != null && subject instanceof Building) {
			Building building = (Building) subject;

			building.onTouched(x, y, pointer, button);
			handled = true;
		} else {
			handled = super.tap(x, y, pointer, button);
		}

		return handled;
	}

	@Override
	public void update(float delta) {
		// Camera and scene advance first, then the energy timer, tournament panel and each offer
		// button, with the base screen last.
		cameraController.update(delta);
		scene.update(delta);

		updateEnergyTimer(delta);

		// Update the tournament panel
		if (eventHandler != null) {
			eventHandler.update(delta);
		}

		for (OfferButton offerView : offerViews) {
			offerView.update(delta);
		}

		super.update(delta);
	}
}
