/*
 * Restarts KeepAliveService whenever a broadcast reaches this receiver and the service is not
 * currently running; if it is running, the broadcast is ignored. Whether it runs is checked by
 * matching the service's class name against the system's list of running services.
 */
package com.calravo.mobile;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calravo.mobile.activity.util.LogText;

public class KeepAliveReceiver extends BroadcastReceiver {
    public static final String TAG = "KeepAliveReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        
        if(!isMyServiceRunning(context, KeepAliveService.class)) {
            LogText.appendLog("Keep alive broadcast received while KeepAliveService not ready");
            Log.v(TAG, "Keep alive broadcast received while KeepAliveService not ready");
            Intent keepAlive = new Intent(context, KeepAliveService.class);
            context.startService(keepAlive);
        } 

    }
    
    /**
     * Returns true as soon as any running service's class name equals the given class's fully
     * qualified name. Integer.MAX_VALUE asks for the entire list rather than a capped number of
     * entries.
     */
    private boolean isMyServiceRunning(Context c, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
