package com.jallazo.id.log;

import android.util.Log;

/**
 * Writes the advertising id lookup's messages to the Android log under one tag.
 */
public class AdLogger {
    /**
     * One tag lets all of the lookup's lines be filtered from the device log together.
     */
    private static final String TAG = "AdvertisingId";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
