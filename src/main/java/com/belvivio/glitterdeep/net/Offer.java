/*
 * Server-synced offer that wraps a bundle and acts as its source, reporting its id, its symbol and
 * the type "offer". Loading or deleting it refreshes the offer list when the main menu screen is
 * active. The time of the last load anchors the expiry countdown.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.ui.MainMenuScreen;
import com.belvivio.net.ServerObject;
import com.belvivio.ui.screens.AbstractScreen;

public class Offer extends ServerObject implements Bundle.ISource {

    public Asset screen;
    public Bundle bundle;

    public float expires_in;
    public int purchase_count;

    public String symbol;

    @Override
    public int bundleSourceId() {
        return id;
    }

    @Override
    public String bundleSourceSymbol() {
        return symbol;
    }

    @Override
    public String bundleSourceType() {
        return "offer";
    }

    @Override
    public void delete() {
        // The refresh runs after the base delete.
        super.delete();
        AbstractScreen currentScreen = BaseGame.getInstance().getScreenManager().getActiveScreen();
        if(currentScreen instanceof MainMenuScreen) {
            ((MainMenuScreen)currentScreen).refreshOffers();
        }
    }

    @Override
    public void postLoad() {
        super.postLoad();
        bundle.setSource(this);
        // Marks when expires_in was received, so secondsRemaining counts down from this moment.
        lastUpdateTime = System.currentTimeMillis();
        AbstractScreen currentScreen = BaseGame.getInstance().getScreenManager().getActiveScreen();
        if(currentScreen instanceof MainMenuScreen) {
            ((MainMenuScreen)currentScreen).refreshOffers();
        }
    }

    private long lastUpdateTime;

    /**
     * For example, expires_in 60 with 15000 ms since the last load gives 45. The result goes
     * negative after expiry, since it is not clamped.
     */
    public float secondsRemaining() {
        return expires_in - (System.currentTimeMillis() - lastUpdateTime) / 1000.f;
    }
}
