/*
 * Runs a rate-the-app prompt that the server arms by sending this object, since loading it sets
 * showRateUs. checkRateUsFlow consumes that flag once and asks whether the player enjoys the game;
 * yes opens RateUsScreen, no leads to gatherFeedback. gatherFeedback asks for feedback, posts a
 * cancelled response to the server and can open SupportScreen. Analytics events are logged at each
 * step.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.RateUsScreen;
import com.belvivio.glitterdeep.ui.SupportScreen;
import com.belvivio.net.SyncedObject;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class RateUsRequest extends SyncedObject {
    
    public static boolean showRateUs = false;
    /**
     * While true, checkRateUsFlow shows nothing and leaves showRateUs set for later.
     */
    public static boolean suppressForSession = false;
    
    public static Deferred checkRateUsFlow() {
        Deferred d;
        if (showRateUs && !suppressForSession) {
            // Cleared before the dialog so one load shows the prompt at most once.
            showRateUs = false;
            BaseGame.getInstance().getAnalytics().logEvent("rate_us", "entered");
            d = ConfirmScreen.showConfirm(null, Localization.get("RATE_US_INITIAL"), Localization.get("YES"), Localization.get("NO"));
            d.addCallback(new Callback() {

                @Override
                public Object call(Object result, Object... userParams) {
                    if ((Boolean)result) {
                        BaseGame.getInstance().getAnalytics().logEvent("rate_us", "love");
                        ScreenManager sm = BaseGame.getInstance().getScreenManager();
                        sm.pushScreen(new RateUsScreen(sm, BaseGame.getInstance().getSkin()), true);
                    } else {
                        BaseGame.getInstance().getAnalytics().logEvent("rate_us", "no_love");
                        // Returning the feedback Deferred lets the chain continue from the
                        // feedback dialog.
                        return gatherFeedback();
                    }
                    return null;
                }
                
            });
        } else {
            // Without a pending prompt the caller gets an already resolved Deferred holding null.
            d = Deferred.succeed(null);
        }
        return d;
    }

    private static Deferred gatherFeedback() {
        ScreenManager sm = BaseGame.getInstance().getScreenManager();
        ConfirmScreen feedback = new ConfirmScreen(sm, BaseGame.getInstance().getSkin(), 
                Localization.get("RATE_US_FEEDBACK_TITLE"), 
                Localization.get("RATE_US_FEEDBACK"), 
                Localization.get("RATE_US_FEEDBACK_YES"), 
                Localization.get("RATE_US_FEEDBACK_NO"));
        feedback.arrangeButtons();
        sm.pushScreen(feedback, true);
        // The screen's own result Deferred carries the yes or no answer.
        Deferred d = feedback.getResult();
        d.addCallback(new Callback() {

            @Override
            public Object call(Object result, Object... userParams) {
                if ((Boolean)result) {
                    BaseGame.getInstance().getAnalytics().logEvent("rate_us", "feedback_opened");
                    ScreenManager sm = BaseGame.getInstance().getScreenManager();
                    sm.pushScreen(new SupportScreen(sm, BaseGame.getInstance().getSkin(),
                                Localization.get("TICKET_SUBJECT_FEEDBACK")), true);
                } else {
                    BaseGame.getInstance().getAnalytics().logEvent("rate_us", "feedback_declined");
                }
                return null;
            }
            
        });
        // Posted as soon as the feedback screen is shown, before the player answers, with cancel
        // set whatever the later choice.
        BaseGame.getInstance().getServerConnection().requestSync("player/rate_us_response", "POST", "cancel", true);
        return d;
    }

    @Override
    public void postLoad() {
        // Each load of this object arms the prompt for the next checkRateUsFlow call.
        showRateUs = true;
    }

}
