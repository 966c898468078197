/*
 * An amount in a currency, formatted as the amount followed by the currency's localized name.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.util.GameUtils;

public class Cost {

    public int amount;
    public Currency currency;

    public String toLocalizedString() {
        return GameUtils.format("{0} {1}", new Object[]{amount, currency.toLocalizedString()});
    }
}
