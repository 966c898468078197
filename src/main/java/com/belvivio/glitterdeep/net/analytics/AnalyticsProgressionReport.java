/*
 * Sends a progression report to analytics once loaded, after turning empty parameters into null.
 */
package com.belvivio.glitterdeep.net.analytics;

import com.belvivio.BaseGame;
import com.belvivio.net.SyncedObject;

public class AnalyticsProgressionReport extends SyncedObject {
    
    public int status;
    
    public String param1;
    
    public String param2;
    
    public String param3;
    
    public int score;

    @Override
    public void postLoad() {
        // An empty param2 also clears param3. For example, param2 "" with param3 "x" sends both as
        // null.
        if ("".equals(param2)) {
            param2 = null;
            param3 = null;
        }
        if ("".equals(param3)) {
            param3 = null;
        }
        BaseGame.getInstance().getAnalytics().recordCustomEvent(status, param1, param2, param3, score);
    }
}
