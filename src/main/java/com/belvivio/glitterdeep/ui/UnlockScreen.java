/*
 * Shows an unlock offer for a Shop.Lock: its title and message, two purchasable bundles and a row
 * of feature buttons, laid out from the character-unlock XML. The lock must carry at least two
 * bundles; the first is the basic offer and the second is the bonus offer, whose contents are
 * listed. A purchase runs through bundle.purchase, and an error goes to ConfirmScreen.showError.
 * On success the bundle image is loaded, the rewards are shown, and this screen closes. Closing
 * fires the screen's Deferred with null.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.net.Bundle;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Reward;
import com.belvivio.glitterdeep.net.Shop;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class UnlockScreen extends Screen
{
    private Shop.Lock   lock;
    /**
     * Fired with null from closeScreen, whether the user closed the screen or a purchase
     * completed.
     */
    protected Deferred  result;

    public UnlockScreen(ScreenManager screenManager, DSGSkin skin, final Shop.Lock lock)
    {
        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/character-unlock_v2.xml"));

        this.lock = lock;
        result = new Deferred();
        ((Label) getActor("unlockTitle")).setText(this.lock.title);
        ((Label) getActor("unlockDescription")).setText(this.lock.message);

        // Index 0 fills the basic bundle labels and index 1 the bonus ones; fireEvent uses the
        // same indices for the two purchase buttons.
        Bundle bundle = this.lock.bundles.get(0);
        ((Label) getActor("basicBundleName")).setText(bundle.name);
        ((Label) getActor("basicBundlePrice")).setText(bundle.localizedCost());

        bundle = this.lock.bundles.get(1);
        ((Label) getActor("bonusBundleName")).setText(bundle.name);
        ((Label) getActor("bonusBundleDescription")).setText(bundle.description);
        ((Label) getActor("bonusBundlePrice")).setText(bundle.localizedCost());
        // Widgets built from descriptors below are not recorded in the screen.
        ActorDescriptor.setRecordInScreenOnCreate(false);
        populateBonusContents(bundle);
        populateFeatures();
        // The recording setting is switched back on once the descriptor-built widgets exist, so
        // widgets created later are recorded as usual.
        ActorDescriptor.setRecordInScreenOnCreate(true);
    }

    private void populateBonusContents(Bundle bundle)
    {
        ActorDescriptor ad = getActorDescriptor("bonusBundleContent");
        WidgetGroup container = getActor("bonusBundleContents");
        // Clearing first leaves only the rows built here, one per qualifying content item.
        container.clear();
        for (Bundle.Content content : bundle.content) {
            // Content without an icon or quantity is skipped here, though the rewards built after
            // a purchase include every content item.
            if (content.icon != null && content.quantity != null) {
                WidgetGroup c = (WidgetGroup) parseActor(ad);
                ((Label) c.findActor("quantity")).setText(content.localizedQuantity());
                ((Image) c.findActor("icon")).setDrawable(_skin.getDrawable(content.icon));
                container.addActor(c);
            }
        }
    }

    private Deferred purchaseBundle(final Bundle bundle)
    {
        BaseGame game = BaseGame.getInstance();
        // The purchase is made for the first Player found by the deserializer.
        Player player = game.getDeserializer().findFirst(Player.class);
        Deferred result = bundle.purchase(player);
        result.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... args) {
                // An error opens the error dialog, and true continues into the image and rewards.
                // False passes through and leaves the screen open.
                if (result instanceof Throwable) {
                    result = ConfirmScreen.showError(result);
                } else if (((Boolean) result).booleanValue()) {
                    result = loadBundleImage(bundle);
                }
                return result;
            }
        });
        return result;
    }

    private void populateFeatures()
    {
        ActorDescriptor ad = getActorDescriptor("featureButton");
        WidgetGroup container = getActor("features");
        container.clear();
        // Each feature becomes a button showing its icon. Tapping it opens the tile info screen
        // when tile_info is set, and otherwise a message dialog with the feature name and
        // description.
        for (final Shop.Feature feature : lock.features) {
            Button item = (Button) parseActor(ad);
            ((Image) item.findActor("featureIcon")).setDrawable(_skin.getDrawable(feature.icon));
            item.addListener(new ChangeListener() {

                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    if (feature.tile_info != null) {
                        ScreenManager screenManager = BaseGame.getInstance().getScreenManager();
                        TileInfoScreen tileScreen = new TileInfoScreen(screenManager, BaseGame.getInstance().getSkin(), feature.description, feature.tile_info);
                        screenManager.pushScreen(tileScreen, true);
                    } else {
                        ConfirmScreen.showMessage(feature.name, feature.description, Localization.get("OK"));
                    }
                }
            });

            container.addActor(item);
        }
    }

    private Deferred loadBundleImage(final Bundle bundle)
    {
        // A null from getImage means there is no image to load, so the skin drawable named by
        // bundle.icon is used through an already-fired Deferred.
        Deferred result = bundle.getImage();
        if (result == null) {
            result = Deferred.succeed(BaseGame.getInstance().getSkin().getDrawable(bundle.icon));
        }
        result.addCallback(new Callback() {

            @Override
            public Object call(Object result, Object... args)
            {
                Drawable img;
                // Textures are wrapped in a drawable; any other value leaves the reward icon null.
                if (result instanceof Drawable) {
                    img = (Drawable) result;
                } else if (result instanceof Texture) {
                    img = new TextureRegionDrawable(new TextureRegion((Texture) result));
                } else {
                    img = null;
                }

                DSGSkin skin = BaseGame.getInstance().getSkin();
                Array<Reward> rewards = new Array<Reward>();
                // One reward per content item, all sharing the bundle name, the success subject
                // and the bundle image.
                for (Bundle.Content content : bundle.content) {
                    Reward.CustomReward reward = new Reward.CustomReward();
                    reward.name = bundle.name;
                    reward.action = "";
                    reward.subject = Localization.get("PURCHASE_SUCCESS_MESSAGE");
                    reward.icon = img;
                    reward.valueIcon = content.icon;
                    reward.valueQuantity = content.localizedQuantity();
                    rewards.add(reward);
                }
                AudioManager.getInstance().playSound("sfx/purchase_complete.mp3");
                result = RewardsScreen.showRewards(rewards, Localization.get("OK"));
                return result;
            }
        });
        result.addCallback(new Callback() {

            @Override
            public Object call(Object result, Object... args)
            {
                BaseGame game = BaseGame.getInstance();
                // Pops a screen from the manager and disposes the bundle; closeScreen then pops
                // another screen and fires this screen's result.
                game.getScreenManager().popScreen();
                bundle.dispose();
                closeScreen();
                return result;
            }
        });
        return result;
    }

    private void closeScreen()
    {
        _screenManager.popScreen();
        result.callback(null);
    }

    public Deferred getResult()
    {
        return result;
    }

    @Override
    public void fireEvent(String id)
    {
        super.fireEvent(id);
        // onPurchase buys the basic bundle and onPurchaseBundle the bonus one. The screen stays
        // open until a purchase completes or the user closes it.
        if ("onClose".equals(id)) {
            closeScreen();
        } else if ("onPurchase".equals(id)) {
            purchaseBundle(lock.bundles.get(0));
        } else if ("onPurchaseBundle".equals(id)) {
            purchaseBundle(lock.bundles.get(1));
        }
    }
}
