/*
 * Rarity tiers; each localizes through its upper-cased name, e.g. rare uses key RARE.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.util.Localization;

public enum Rarity {

    common,
    uncommon,
    rare;
    
    public String toLocalizedString() {
        return Localization.get(toString().toUpperCase());
    }
    
}
