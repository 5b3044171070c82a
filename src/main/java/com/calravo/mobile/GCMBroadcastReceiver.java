package com.calravo.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GCMIntentService under a wake lock, which the service
 * releases with completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context, GCMIntentService.class));
        startWakefulService(context, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
