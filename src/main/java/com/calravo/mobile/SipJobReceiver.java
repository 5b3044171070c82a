/*
 * Starts SipJobService for every broadcast it receives, ignoring the intent's action and extras.
 */
package com.calravo.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SipJobReceiver extends BroadcastReceiver {
	public static final String TAG  = "SipJobReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SipJobService.class));
    }
}
