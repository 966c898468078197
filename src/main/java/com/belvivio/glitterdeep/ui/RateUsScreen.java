/*
 * Shows a rate-the-app prompt from ui/rateus.xml. Every choice logs a "rate_us" analytics event
 * and closes the screen. OK opens the URL from getPlatformInfo and posts a response with false.
 * Reject posts with true. Cancel posts nothing and only suppresses the prompt.
 */
package com.belvivio.glitterdeep.ui;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.RateUsRequest;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;

public class RateUsScreen extends Screen {

    public RateUsScreen(ScreenManager screenManager, DSGSkin skin) {
        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/rateus.xml"));
    }

    @Override
    public void fireEvent(String event) {
        if ("onCancel".equals(event)) {
            BaseGame.getInstance().getAnalytics().logEvent("rate_us", "rating_delayed");
            // The flag is static, so the suppression outlasts this screen instance for as long as
            // the class stays loaded.
            RateUsRequest.suppressForSession = true;
            _screenManager.popScreen();
        } else if ("onOK".equals(event)) {
            BaseGame.getInstance().getAnalytics().logEvent("rate_us", "rating_opened");
            BaseGame game = BaseGame.getInstance();
            game.openUrl(game.getPlatformInfo());
            game.getServerConnection().requestSync("player/rate_us_response", "POST", "cancel", false);
            _screenManager.popScreen();
        } else if ("onReject".equals(event)) {
            BaseGame.getInstance().getAnalytics().logEvent("rate_us", "rating_declined");
            BaseGame.getInstance().getServerConnection().requestSync("player/rate_us_response", "POST", "cancel", true);
            _screenManager.popScreen();
        }
    }
}
