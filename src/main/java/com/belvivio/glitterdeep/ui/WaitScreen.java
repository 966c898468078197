/*
 * Static helpers push a wait screen onto the game's ScreenManager, swap it for another screen, or
 * pop it. Swapping and hiding act only when a WaitScreen is the active screen; otherwise they do
 * nothing.
 */
package com.belvivio.glitterdeep.ui;

import com.belvivio.BaseGame;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;

public class WaitScreen extends Screen {

    public WaitScreen(ScreenManager screenManager, DSGSkin skin) {

        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/wait.xml"));
    }

    /**
     * Returns the pushed screen to callers that need it.
     */
    public static WaitScreen showWaitScreen() {

        ScreenManager sm = BaseGame.getInstance().getScreenManager();

        WaitScreen waitScreen = new WaitScreen(sm, BaseGame.getInstance().getSkin());

        sm.pushScreen(waitScreen, true);

        return waitScreen;
    }

    public static void replaceWaitScreen(Screen screen, boolean enableTransition) {

        ScreenManager sm = BaseGame.getInstance().getScreenManager();

        // Only swaps while a WaitScreen is on top, so a late call after it was hidden leaves the
        // current screen alone.
        if(sm.getActiveScreen() instanceof WaitScreen) {
            sm.swapScreen(screen, enableTransition);
        }
    }

    public static void hideWaitScreen() {

        ScreenManager sm = BaseGame.getInstance().getScreenManager();

        if(sm.getActiveScreen() instanceof WaitScreen) {
            sm.popScreen();
        }
    }
}
