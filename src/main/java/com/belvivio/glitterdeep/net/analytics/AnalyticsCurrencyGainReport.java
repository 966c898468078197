/*
 * Sends a currency-gain report to the game's analytics once it has loaded. recordEvent receives
 * the source type, the source id, the currency's string form and the amount.
 */
package com.belvivio.glitterdeep.net.analytics;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Currency;
import com.belvivio.net.SyncedObject;

public class AnalyticsCurrencyGainReport extends SyncedObject {
    
    public String source_type;
    
    public String source_id;

    public Currency currency;
    
    public int amount;

    @Override
    public void postLoad() {
        BaseGame.getInstance().getAnalytics().recordEvent(source_type, source_id, currency.toString(), amount);
    }
}
