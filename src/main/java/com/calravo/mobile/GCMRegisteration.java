package com.calravo.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Google Play services check and GCM registration. The push token is kept in the prefs
 * "com.calravo.mobile" under "registration_id".
 */
public class GCMRegisteration {

    private static final String TAG = "GCMRegisteration";
    private static final String PREFS_NAME = "com.calravo.mobile";
    private static final String PROPERTY_REG_ID = "registration_id";

    /** The GCM sender id (project number). A setting, left empty here: set it before registering. */
    static String SENDER_ID = "";

    /**
     * True when Google Play services are usable; the callers show their own notice otherwise.
     */
    public static boolean checkPlayServices(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * Registers with GCM on a background thread and stores the token.
     */
    public static void getPushTokenInBackground(Activity activity) {
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putString(PROPERTY_REG_ID, regId).apply();
                } catch (IOException e) {
                    Log.e(TAG, "GCM registration failed: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * The stored push token, "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }
}
