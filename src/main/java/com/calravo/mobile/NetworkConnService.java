/*
 * Handles intents carrying a "hasConnectivity" boolean on the IntentService worker thread: true
 * makes the SipManager application re-register, and false records that there is no connection.
 * Intents without that extra are ignored.
 */
package com.calravo.mobile;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.util.LogText;

public class NetworkConnService extends IntentService {
    final static String TAG = "NetworkConnService";

    public NetworkConnService() {
        // The name is used for the worker thread.
        super("NetworkConnService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("hasConnectivity")) {
                LogText.appendLog(TAG);
                SipManager sipmgr = ((SipManager) getApplication());
                if (extras.getBoolean("hasConnectivity")) {
                    sipmgr.reRegisterPortSip();
                } else {
                    sipmgr.noConnectionUpdate();
                }
            }
        }
    }
}
