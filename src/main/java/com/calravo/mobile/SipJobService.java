/*
 * Runs one round of a repeating SIP connection job each time the service is started. If the
 * "shouldSelfDestroyServiceIfCallNotReceived" preference is set, each start adds one to
 * "countOfTime". Once the count reaches 4, the service logs out through the application object,
 * clears both preferences and stops there. Otherwise it asks the application to establish the
 * connection, schedules a one-shot wakeup broadcast to SipJobReceiver seven seconds later, and
 * marks the stored PhoneState as running. onDestroy cancels that pending broadcast and marks the
 * PhoneState as not running.
 */
package com.calravo.mobile;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.compatibility.Version;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.LogText;
import com.calravo.mobile.activity.util.PhoneState;

public class SipJobService extends Service {
    static final String TAG = "SipJobService";
    static SipJobService instance;
    /**
     * Request code shared by the schedule in onStartCommand and the cancel in onDestroy. A
     * PendingIntent is matched by request code plus intent, so both places must build it the same
     * way.
     */
    private final int RQSNUM_SIP = 1337;
    private MyBinder myBinder = new MyBinder();

    public SipJobService() {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        SharedPreferences preferences = getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        boolean shouldSelfDestroyServiceIfCallNotReceived = preferences.getBoolean("shouldSelfDestroyServiceIfCallNotReceived", false);
        LogText.appendLog(TAG + "shouldSelfDestroyServiceIfCallNotReceived = " + shouldSelfDestroyServiceIfCallNotReceived);
        Log.i(TAG, "shouldSelfDestroyServiceIfCallNotReceived = " + shouldSelfDestroyServiceIfCallNotReceived);
        // The application object must be a SipManager, otherwise this cast throws
        // ClassCastException.
        SipManager sipManager = (SipManager) getApplication();
        if (shouldSelfDestroyServiceIfCallNotReceived) {
            int countOfTime = preferences.getInt("countOfTime", 0);
            LogText.appendLog(TAG + "countOfTime = " + countOfTime);
            Log.i(TAG, "countOfTime = " + countOfTime);
            // The counter goes up by one per start only while the flag is set. Starting from 0,
            // starts one to four write 1 to 4, and the fifth start reads 4 and logs out.
            if (countOfTime == 4) {
                sipManager.onPauseLogout();
                preferences.edit().putBoolean("shouldSelfDestroyServiceIfCallNotReceived", false).commit();
                // Resetting both values means a later run of the countdown starts again from 0.
                // commit() writes each change synchronously before the next step.
                preferences.edit().putInt("countOfTime", 0).commit();
                LogText.appendLog(TAG + "destroying connection after no call received = " + shouldSelfDestroyServiceIfCallNotReceived);
                Log.i(TAG, "destroying connection after no call received = " + shouldSelfDestroyServiceIfCallNotReceived);
                // Returning here skips the connection attempt, the alarm and the PhoneState
                // update, so this start queues no next broadcast.
                return Service.START_STICKY_COMPATIBILITY;
            } else {
                preferences.edit().putInt("countOfTime", countOfTime + 1).commit();
            }
        }
        if (sipManager != null) sipManager.establishConnection();
        PhoneState mPhoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, preferences);
        PendingIntent mSipJobPendingIntent = PendingIntent.getBroadcast(SipJobService.this,
                RQSNUM_SIP, new Intent(this, SipJobReceiver.class),
                PendingIntent.FLAG_ONE_SHOT);
        // From KitKat on, set() may be delayed or batched by the system, so setExact is used to
        // keep the seven-second interval. ELAPSED_REALTIME_WAKEUP counts time during sleep and
        // wakes the device when the alarm fires.
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.KITKAT)) {
            ((AlarmManager) getSystemService(ALARM_SERVICE))
                    .setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + 1000 * 7,
                            mSipJobPendingIntent);
        } else {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 7, mSipJobPendingIntent);
        }
        mPhoneState.setIsSipJobRunning(true);
        GsonWrapper.saveObjectToPrefs(mPhoneState, preferences);
        return Service.START_STICKY_COMPATIBILITY;
    }

    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        SharedPreferences preferences = getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        PhoneState mPhoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, preferences);
        LogText.appendLog(TAG + " stopSipJob");
        System.out.println(TAG + " stopSipJob");
        // Built with the same request code and intent as in onStartCommand, so it matches the
        // pending broadcast and cancel() removes it.
        PendingIntent mSipJobPendingIntent = PendingIntent.getBroadcast(this,
                RQSNUM_SIP, new Intent(this, SipJobReceiver.class),
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        mAlarmManager.cancel(mSipJobPendingIntent);
        mPhoneState.setIsSipJobRunning(false);
        GsonWrapper.saveObjectToPrefs(mPhoneState, preferences);
    }

    public IBinder onBind(Intent intent) {
        return myBinder;
    }


    /**
     * Binder returned by onBind; bound clients call getService() to get this service instance
     * directly.
     */
    public class MyBinder extends Binder {
        public SipJobService getService() {
            return SipJobService.this;
        }
    }
}
