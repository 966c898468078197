/*
 * Currencies whose localized names are looked up by their upper-cased constant names, such as
 * GOLD.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.util.Localization;

public enum Currency {

    energy,
    gold,
    gems,
    tournament_tickets;

    public String toLocalizedString() {
        return Localization.get(toString().toUpperCase());
    }
}
