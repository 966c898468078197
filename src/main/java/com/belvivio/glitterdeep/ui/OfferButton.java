/*
 * Binds a menu button to a timed offer: it shows the bundle name and a countdown, and opens a
 * BundlePopupScreen using the offer's own layout file. The constructor starts loading that file
 * and, for bundles with a SKU, redeeming entitlements, and joins both into pending. openOffer
 * shows the popup at once if pending has fired, or else queues it behind pending. update must run
 * every frame to tick the countdown and delete the offer when time runs out. A static set of
 * opened offer ids, shared by every instance, backs isOpened.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Offer;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.GameUtils;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

import java.util.HashSet;

public class OfferButton
{
    private Button button;
    private Offer offer;

    private float timeAccumulator = 0;
    private Label timerLabel;
    private boolean expired = false;

    private Deferred pending = null;

    /**
     * The ordinal goes to analytics, so reordering the constants changes the logged values.
     */
    public static enum OfferTrigger
    {
        MAIN_MENU_SHOWN,
        BUTTON_CLICKED,
    }

    public OfferButton(Button button, Offer offer)
    {
        this.button = button;
        this.offer = offer;

        timerLabel = button.findActor("offerTimeRemaining");
        timerLabel.setText(GameUtils.formatShortDuration(offer.secondsRemaining()));

        Label titleLabel = button.findActor("offerTitle");
        titleLabel.setText(offer.bundle.name);

        button.addListener(new ChangeListener()
        {

            @Override
            public void changed(ChangeEvent event, Actor actor)
            {
                // Ignores change events that reach the button from its child actors.
                if (actor == OfferButton.this.button)
                {
                    onButtonClicked();
                }
            }

        });

        offer.screen.download();
        Array<Deferred> promises = new Array<>();
        promises.add(offer.screen.load());

        if (offer.bundle.sku != null)
        {
            Array<String> productSkus = new Array<String>();
            productSkus.add(offer.bundle.sku);
            promises.add(BaseGame.getInstance().getIapManager().redeemEntitlements(productSkus));
        }

        // Fires once the screen file is loaded and, when present, the entitlements are redeemed.
        pending = new DeferredAll(promises);
    }

    /**
     * Push the offer screen onto the screen stack.
     */
    private Deferred showOfferScreen(final OfferTrigger trigger)
    {
        ScreenManager sm = BaseGame.getInstance().getScreenManager();
        FileHandle screenDesc = BaseGame.getInstance().resolveFile(offer.screen.path);
        BundlePopupScreen bps = new BundlePopupScreen(sm, BaseGame.getInstance().getSkin(), offer.bundle, screenDesc);
        sm.pushScreen(bps, true);

        // The id is recorded when the popup is pushed, before it closes.
        openedOffers.add(offer.id);

        BaseGame.getInstance().getAnalytics().trackEvent("offer_opened", offer.symbol, trigger.ordinal());

        return bps.getResult();
    }

    public Deferred onButtonClicked()
    {
        return openOffer(OfferTrigger.BUTTON_CLICKED);
    }

    /**
     * Open the offer screen.  The screen will open immediately if it has already been loaded.  Otherwise it
     * opens once loading has finished.
     */
    public Deferred openOffer(final OfferTrigger trigger)
    {
        // When ready, returns the popup's result Deferred. Otherwise callers get pending itself,
        // whose callback shows an error for a Throwable or returns the popup's Deferred as its
        // value.
        Deferred deferred = null;

        if (pending.called)
        {
            deferred = showOfferScreen(trigger);
        }
        else
        {
            pending.addCallback(new Callback() {

                @Override
                public Object call(Object result, Object... args)
                {
                    if (result instanceof Throwable)
                    {
                        ConfirmScreen.showError(result);
                    }
                    else
                    {
                        result = showOfferScreen(trigger);
                    }

                    return result;
                }

            });

            deferred = pending;
        }

        return deferred;
    }

    public void update(float dt)
    {
        if (!expired)
        {
            float secondsRemaining = offer.secondsRemaining();

            if (secondsRemaining <= 0)
            {
                // Setting expired first makes delete run once; later updates do nothing.
                expired = true;
                offer.delete();
            }
            else
            {
                timeAccumulator += dt;

                // Keeps only the fractional part, so the label refreshes about once a second.
                // Example: 0.9 + 0.3 = 1.2 leaves 0.2, and a 2.5 frame leaves 0.5. The
                // constructor's short format is replaced by formatDuration on the first refresh.
                if (timeAccumulator >= 1.0f)
                {
                    timeAccumulator -= (int) timeAccumulator;
                    timerLabel.setText(GameUtils.formatDuration(secondsRemaining, 3));
                }
            }
        }
    }

    /**
     * Each place that an offer can be shown (e.g. reward, main menu) will contain a button to the offer screen.  This
     * method answers whether the screen of this offer has already been opened.
     */
    public boolean isOpened()
    {
        return openedOffers.contains(offer.id);
    }

    /**
     * Static, so an offer opened from one button counts as opened for every OfferButton with the
     * same id.
     */
    private static HashSet<Integer> openedOffers = new HashSet<Integer>();




}
