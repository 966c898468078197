/*
 * Binds one store bundle to a parsed widget tree. The constructor looks up named child actors,
 * populate fills them from the Bundle and wires the buttons, and updateState recolors and locks
 * them when the player's funds or the lock change. A purchase goes through purchase, which passes
 * a successful result to grantRewards. grantRewards chains the rewards screen, a screen pop with
 * bundle disposal, and then any callback given to setCallback onto one Deferred. When the bundle
 * supplies a remote image, the icon loads asynchronously and that load is kept for getImageLoad.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.net.Bundle;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Reward;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class BundleView {
	
	private Table root;
	private Button purchaseButton;
	private Label titleLabel;
	private Label descriptionLabel;
	private Label costLabel;
	private Label lockedTitle;
	private Button infoButton;
	private Image currencyIcon;
	private VerticalGroup contentsGroup;
	private Bundle bundle;
	private Actor iconActor;
	private Screen screen;
	/**
	 * Appended last to the Deferred built in grantRewards, so it runs after the rewards screen and
	 * the screen pop. It only takes effect if it is set before a purchase succeeds.
	 */
	private Callback callback;
	private Table lockGroup;
	private ActorDescriptor contentDescriptor;
	/**
	 * Deferred returned by loadIcon. It stays null when there is no icon actor or when the icon
	 * came from the skin rather than from bundle.getImage().
	 */
	private Deferred imageLoad;
	
	public BundleView(Screen screen, ActorDescriptor root, ActorDescriptor contentDescriptor, Bundle bundle) {
		// Parses the descriptor through the screen. The resulting actor must be a Table or the
		// cast fails.
		this(screen, (Table) screen.parseActor(root), contentDescriptor, bundle);
	}
	
	public BundleView(Screen screen, Table root, ActorDescriptor contentDescriptor, Bundle bundle) {
		this.screen = screen;
		this.root = root;
		this.bundle = bundle;
		this.contentDescriptor = contentDescriptor;
		// Each lookup below returns null when the layout lacks that name. populate checks most of
		// them, but it uses costLabel, currencyIcon and purchaseButton without checks, so the
		// layout must provide them.
		this.iconActor = this.root.findActor("bundleIcon");
		this.titleLabel = (Label) this.root.findActor("bundleTitle");
		this.descriptionLabel = (Label) this.root.findActor("bundleDescription");
		this.costLabel = (Label) this.root.findActor("bundleCost");
		this.currencyIcon = (Image) this.root.findActor("bundleCurrencyIcon");
		this.purchaseButton = (Button) this.root.findActor("bundleButton");
		this.lockGroup = (Table) this.root.findActor("bundleLockGroup");
		this.lockedTitle = (Label) this.root.findActor("bundleLockedTitle");
		
		// A layout whose root is itself a Button can omit bundleButton; the whole view then acts
		// as the purchase button.
		if(purchaseButton == null && this.root instanceof Button) purchaseButton = (Button) this.root;
		contentsGroup = (VerticalGroup) this.root.findActor("bundleContents");
		infoButton = (Button) this.root.findActor("buttonInfo");
		// Must run after all the lookups above, since it fills and wires the actors found there.
		populate();
	}
	
	/**
	 * An Image takes the drawable directly and a Table uses it as its background. Any other actor
	 * type is only made visible, which undoes the hiding done in loadIcon.
	 */
	private void applyIcon(Drawable d){
		if(iconActor != null) {
			if(iconActor instanceof Image) ((Image)iconActor).setDrawable(d);
			else if(iconActor instanceof Table) ((Table)iconActor).setBackground(d);
			iconActor.setVisible(true);
		}
	}
	
	private void showInfo(){
		// Uses the bundle's name and description as the popup text, with a localized OK button.
		ConfirmScreen.showMessage(bundle.name, bundle.description, Localization.get("OK"));
	}
	
	private void populate(){
		if(iconActor != null) {
			imageLoad = loadIcon();
		}
		// Apply custom styling
		if(bundle.purchase_button_style != null){
			 Skin skin = BaseGame.getInstance().getSkin();
			 purchaseButton.setStyle(skin.get(bundle.purchase_button_style, Button.ButtonStyle.class));
		}
		if(titleLabel != null) titleLabel.setText(bundle.name);
		if(descriptionLabel != null) {
			descriptionLabel.setText(bundle.description);
		}
		if(bundle.cost != null){
			// A zero cost shows the localized FREE text and detaches the currency icon from its
			// parent.
			if(bundle.cost.amount == 0){
				costLabel.setText(Localization.get("FREE"));
				currencyIcon.remove();
			} else {
				Player p = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
				// hasCost picks the label color: white when the player can afford the cost, the
				// skin color redbody when not. updateState repeats this check later.
				boolean hasCost = p.checkCostSilent(bundle.cost);
				 Skin skin = BaseGame.getInstance().getSkin();
				costLabel.setText(GameUtils.localize(bundle.cost.amount));
				costLabel.setColor(skin.getColor(hasCost ? "white" : "redbody"));
				// The currency's string form is used as the skin drawable name.
				currencyIcon.setDrawable(skin.getDrawable(bundle.cost.currency.toString()));
				currencyIcon.setVisible(true);
			}

		} else {
			// With no cost object, the price text comes from bundle.localizedCost() and the
			// currency icon is removed.
			costLabel.setText(bundle.localizedCost());
			currencyIcon.remove();
		}
		if(contentsGroup != null) {
			// Cleared first so content rows never pile up.
			contentsGroup.clear();
			for(Bundle.Content content: bundle.content){
				Drawable contentDrawable = null;
				// An icon name missing from the skin makes getDrawable throw; this is caught and
				// leaves contentDrawable null.
				if(content.icon != null) {
					try {
						contentDrawable = BaseGame.getInstance().getSkin().getDrawable(content.icon);
					} catch(GdxRuntimeException e) {
						// The skin has no such icon.
					}
				}
				// Entries with no icon or an unknown icon get no row. Each shown entry gets a
				// fresh row parsed from contentDescriptor, which must contain bundleContentText
				// and bundleContentIcon.
				if(contentDrawable != null){
					HorizontalGroup contentGroup = (HorizontalGroup) screen.parseActor(this.contentDescriptor);
					Label contentLabel = (Label) contentGroup.findActor("bundleContentText");
					contentLabel.setText(content.localizedQuantity());
					Image contentIcon = (Image) contentGroup.findActor("bundleContentIcon");
					if(contentDrawable != null) {
						contentIcon.setDrawable(contentDrawable);
					} else {
						contentIcon.setVisible(false);
					}
					contentsGroup.addActor(contentGroup);
				}
			}
		}
		// Each change event on the purchase button starts a purchase. updateState disables the
		// button while the bundle is locked.
		purchaseButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				purchase();
			}
		});
		if(infoButton != null){
			// The info button is enabled and shown only when there is a description; otherwise it
			// is disabled and hidden.
			if(bundle.description != null){
				infoButton.setDisabled(false);
				infoButton.setVisible(true);
				infoButton.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						showInfo();
					}
				});				
			} else {
				infoButton.setDisabled(true);
				infoButton.setVisible(false);
			}
		}

		// Applies the lock state and cost color last, after the labels have their text.
		updateState();
	}
	
	private Deferred loadIcon(){
		// Kept hidden until a drawable is applied, so nothing stale shows while a remote load is
		// pending.
		iconActor.setVisible(false);
		Deferred loader = bundle.getImage();
		if(loader != null){
			// The result is cast to Texture and wrapped in a region covering the whole texture.
			loader.addCallback(new Callback() {
				@Override
				public Object call(Object result, Object... callbackArgs) {
					Texture t = (Texture) result;
					applyIcon(new TextureRegionDrawable(new TextureRegion(t)));
					return result;
				}
			});

		} else {
			Drawable drawable = null;
			
			Skin skin = BaseGame.getInstance().getSkin();
			try {
				// A name missing from the skin throws, and tile_default is used instead.
				drawable = skin.getDrawable(bundle.icon);
			} catch (GdxRuntimeException e) {
				drawable = skin.getDrawable("tile_default");
			}
			// Only this skin path tints locked bundles gray; a remotely loaded image is shown
			// untinted.
			applyIcon(bundle.locked ? skin.newDrawable(drawable, Color.GRAY) : drawable);
		}
		return loader;
	}

	private void purchase(){
		Player p = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

		// A Throwable result opens an error popup, true continues into grantRewards, and false is
		// returned unchanged, so nothing is granted.
		bundle.purchase(p).addCallback(new Callback() {
		public Object call(Object result, Object ... args){
			if(result instanceof Throwable) {
				result = ConfirmScreen.showError(result);
			} else if((boolean)result){
				result = grantRewards();
			}
			return result;
		}});
	}
	
	public void updateState(){
		// Can be called again after the player's currency or the bundle's lock changes. It only
		// sets state and adds no listeners.
		purchaseButton.setDisabled(bundle.locked);
		if(lockGroup != null) lockGroup.setVisible(bundle.locked);
		if(bundle.locked && lockedTitle != null) lockedTitle.setText(Localization.get("LOCKED"));
		// Free bundles and bundles with no cost object keep the color set in populate.
		if(bundle.cost != null && bundle.cost.amount > 0){
			Player p = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
			boolean hasCost = p.checkCostSilent(bundle.cost);
			costLabel.setColor(BaseGame.getInstance().getSkin().getColor(hasCost ? "white" : "redbody"));
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	protected Deferred grantRewards(){
		// Reuses the remote image when there is one. Otherwise it wraps the skin icon in an
		// already succeeded Deferred, so the same callback chain runs either way.
		Deferred loader = bundle.getImage();
		if(loader == null){
			loader = Deferred.succeed(BaseGame.getInstance().getSkin().getDrawable(bundle.icon));
		}
		loader.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... callbackArgs) {
				// The skin path delivers a Drawable and the remote path a Texture; any other
				// result leaves the reward icon null.
				Drawable img = result instanceof Drawable ? 
						 (Drawable) result : result instanceof Texture ? 
								 new TextureRegionDrawable(new TextureRegion((Texture)result)) : null;
				Skin skin = BaseGame.getInstance().getSkin();
				// Rewards screen
				Array<Reward> rewards = new Array<Reward>();
				// One reward per content entry. All rewards share the bundle name, the success
				// message and the bundle image, and differ only in value icon and quantity.
				for(Bundle.Content content: bundle.content){
					Reward.CustomReward reward = new Reward.CustomReward();
					reward.name = bundle.name;
					reward.action = "";
					reward.subject = Localization.get("PURCHASE_SUCCESS_MESSAGE");
					reward.icon = img;
					reward.valueIcon = content.icon;
					reward.valueQuantity = content.localizedQuantity();
					rewards.add(reward);
				}
				AudioManager audio = AudioManager.getInstance();
				audio.playSound("sfx/purchase_complete.mp3");
				return RewardsScreen.showRewards(rewards, Localization.get("OK"));
			}
		});
		// Added after the rewards callback, so the popup is popped and the bundle disposed only
		// after the rewards have been built from its name and content.
		loader.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... callbackArgs) {
				// Pop off popup screen
				BaseGame.getInstance().getScreenManager().popScreen();
				bundle.dispose();
				return result;
			}});
		// The external callback is added last, after disposal.
		if(callback != null) loader.addCallback(callback);
		return loader;
	}
	
	public Table getRoot() {
		return root;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public Deferred getImageLoad() {
		return imageLoad;
	}

}
