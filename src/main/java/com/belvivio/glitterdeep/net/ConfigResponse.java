/*
 * Server configuration sent with a version response: analytics settings, character symbols,
 * default campaign, environment and maximum character count.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.AnalyticsProvider;

public class ConfigResponse extends Asset.VersionResponse {

    public static enum Environment {
        test,
        development,
        production
    }

    public AnalyticsProvider.Config analytics;
    public String[] character_symbols;
    public int default_campaign;
    public Environment environment;
    public int max_characters;
}
