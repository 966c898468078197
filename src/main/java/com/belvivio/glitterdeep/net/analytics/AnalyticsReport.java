/*
 * Sends a named event to analytics with its label and value as soon as the report loads.
 */
package com.belvivio.glitterdeep.net.analytics;

import com.belvivio.BaseGame;
import com.belvivio.net.SyncedObject;

public class AnalyticsReport extends SyncedObject {

    public String name;
    
    public String label;
    
    public int value;

    @Override
    public void postLoad() {
        BaseGame.getInstance().getAnalytics().trackEvent(name, label, value);
    }
}
