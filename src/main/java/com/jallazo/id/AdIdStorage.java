package com.jallazo.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Keeps the advertising id in the app's shared preferences "advertising_id", under "id", and the
 * limit-ad-tracking choice under "limit_ad_tracking". Without an advertising id the Android id
 * is stored instead.
 */
public class AdIdStorage {
    private static SharedPreferences preferences;

    public static void setAdvertisingId(String id, Context context) {
        if (id == null) {
            // Without an advertising id, the Android id is stored in its place.
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Only this method sets preferences, so setLimitAdTracking must come after it.
        preferences = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        // apply() writes to disk in the background.
        preferences.edit().putString("id", id).apply();
    }

    /** Kept with the id stored last, so it follows setAdvertisingId. */
    public static void setLimitAdTracking(boolean limit) {
        preferences.edit().putBoolean("limit_ad_tracking", limit).apply();
    }
}
