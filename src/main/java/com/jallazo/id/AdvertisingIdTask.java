/*
 * Fetches the Google Play advertising ID off the main thread and hands the result to AdIdStorage.
 * doInBackground first checks that the Play Services identifier class can be loaded, then queries
 * it, logging each failure and turning it into a null result. onPostExecute runs on the UI thread
 * and stores either the ID with its limit-tracking flag or a null ID.
 */
package com.jallazo.id;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.jallazo.id.log.AdLogger;

import java.io.IOException;

public class AdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
    private Activity activity;

    public AdvertisingIdTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected AdvertisingIdClient.Info doInBackground(Void... params) {

        try {
            // Probing by name returns null early when the library class cannot be loaded, before
            // any call into it is made.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            AdLogger.info("AdvertisingIdClient class is not found in libraries. Falling back to AndroidID.");
            return null;
        }

        AdLogger.info("Getting Google AID.");
        // This stays null if any of the four caught exceptions is thrown, so each failure path
        // reaches the same null return below.
        AdvertisingIdClient.Info advertisingInfo = null;
        try {
            advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            AdLogger.info("Google AID is unavailable on this version of Google Play Services. Falling back to AndroidID.");

        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            AdLogger.info("Google AID is unavailable on this device. Falling back to AndroidID.");
        } catch (IllegalStateException e) {
            // Most likely the metatag is missing in AndroidManifest.xml.
            AdLogger.error("Error retrieving Google AID, have you placed the necessary metatag in AndroidManifest.xml? See error:");
            e.printStackTrace();
            AdLogger.info("Falling back to AndroidID.");
        } catch (GooglePlayServicesRepairableException e) {
            // Google Play service recoverable error
            AdLogger.info("Google Play Services is disabled or requires an update. Falling back to AndroidID.");
        }

        return advertisingInfo;
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info info) {
        if (info != null) {
            String adIdMessage = "Google AID is available.";

            // The flag is read twice, once for the log text and once for storage; both reads come
            // from the same Info object.
            if (info.isLimitAdTrackingEnabled()) {
                adIdMessage += " User has enabled opt out of interest-based ads - setting LimitAdTracking to true.";
            }
            AdLogger.info(adIdMessage);

            // Limit tracking is set only when an ID was found, so the null branch below leaves
            // whatever flag value storage already held.
            AdIdStorage.setAdvertisingId(info.getId(), activity);
            AdIdStorage.setLimitAdTracking(info.isLimitAdTrackingEnabled());
        } else {
            AdLogger.info("Google AID is not available. Falling back to AndroidID.");
            // A null ID is stored explicitly so storage records that no advertising ID was
            // obtained.
            AdIdStorage.setAdvertisingId(null, activity);
        }
    }
}
