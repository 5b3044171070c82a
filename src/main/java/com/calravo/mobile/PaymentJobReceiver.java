/*
 * Starts PaymentJobService for every broadcast it receives, whatever the action or extras.
 */
package com.calravo.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PaymentJobReceiver  extends BroadcastReceiver {
	public static final String TAG  = "PaymentJobReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PaymentJobService.class));
    }
}
