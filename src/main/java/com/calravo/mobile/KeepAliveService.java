/*
 * Keeps the app process running as a foreground service that shows a status notification for the
 * phone's connection state. onCreate publishes the static instance, builds the notification from
 * the PhoneState stored in shared preferences, takes a Wi-Fi lock, looks up the foreground methods
 * by reflection for the SDK level, enters the foreground, and schedules a repeating alarm to
 * KeepAliveReceiver. refreshNetworkIcon and setCallingIcon replace the ongoing notification under
 * the same id through notifyWrapper, which drops posts once the instance is cleared. onDestroy
 * undoes each of these steps in turn: it leaves the foreground, releases the lock and cancels the
 * alarm.
 */
package com.calravo.mobile;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.compatibility.Compatibility;
import com.calravo.mobile.activity.compatibility.Version;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.LogText;
import com.calravo.mobile.activity.util.PhoneState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeepAliveService extends Service {
	/**
	 * Id of the incoming-call notification; clearNotification cancels this id.
	 */
	public static int INCOMING_CALL_ID = 3;
	/**
	 * Set in onCreate and cleared in onDestroy; isReady, instance() and notifyWrapper all depend
	 * on it.
	 */
	private static KeepAliveService instance;
	/**
	 * Every status post and the foreground start and stop use id 100, so each new notification
	 * replaces the one before.
	 */
	private int ONGOING_NOTIFICATION_ID = 100;
	public static final String TAG = "KeepAliveService";
	private NotificationManager mNM;

	private Notification mNotif;
	private PendingIntent mNotifContentIntent;

	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;

	/**
	 * Created on the thread that constructs the service, which for a Service is the main thread.
	 */
	public Handler mHandler = new Handler();
	private Class<MainActivity> incomingReceivedActivity = MainActivity.class;

	/**
	 * At most one path is filled in onCreate, depending on SDK level; a field stays null if the
	 * lookup failed, and the compat methods then fall back.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays sized to the signatures below; they are shared between calls and filled just
	 * before each invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	private PhoneState phoneState;

	private PendingIntent mkeepAlivePendingIntent;
	
	/**
	 * Parameter types for setForeground(boolean), startForeground(int, Notification) and
	 * stopForeground(boolean).
	 */
	private static final Class<?>[] mSetFgSign = new Class[] { boolean.class };
	private static final Class<?>[] mStartFgSign = new Class[] { int.class,
			Notification.class };
	private static final Class<?>[] mStopFgSign = new Class[] { boolean.class };

	public static boolean isReady() {
		return instance != null;
	}

	/**
	 * Throws instead of returning null, so callers that may run before onCreate should check
	 * isReady first.
	 */
	public static KeepAliveService instance() {
		if (isReady()) {
			return instance;
		}
		throw new RuntimeException("KeepAliveService not instantiated yet");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		LogText.appendLog(TAG+" onCreate");
		Log.v(TAG, TAG+" onCreate");
		// Published before any notification is posted, because notifyWrapper discards posts while
		// instance is null.
		instance = this;
		phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE));
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
		// stacking a new one; with request code 0 and FLAG_UPDATE_CURRENT every rebuild updates
		// the same PendingIntent.
		final Intent notifIntent = new Intent(this, incomingReceivedActivity);
		notifIntent.setAction(Intent.ACTION_MAIN);
		notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mNotifContentIntent = PendingIntent.getActivity(this, 0, notifIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// createNotification builds with the mNotifContentIntent field rather than its argument,
		// so the field must be assigned first, as it is just above.
		mNotif = createNotification(this, mNotifContentIntent);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock is held for the whole life of the service and released in onDestroy.
		startWifiLock();

		// Below Eclair only setForeground exists; from Eclair on, startForeground and
		// stopForeground are looked up instead. getMethod finds inherited public methods.
		if (Version.sdkStrictlyBelow(Build.VERSION_CODES.ECLAIR)) {
			try {
				mSetForeground = getClass().getMethod("setForeground",
						mSetFgSign);
			} catch (NoSuchMethodException e) {
				// Should not happen.
				LogText.appendLog(TAG+" Couldn't find foreground method "+ e);
				Log.v(TAG, " Couldn't find foreground method "+ e);
			}
		} else {
			// Running on eclair, use new APIs that we can't reference from
			// this code.
			try {
				mStartForeground = getClass().getMethod("startForeground",
						mStartFgSign);
				mStopForeground = getClass().getMethod("stopForeground",
						mStopFgSign);
			} catch (NoSuchMethodException e) {
				// Should not happen.
				LogText.appendLog(TAG+" Couldn't find startForeground or stopForeground "+ e);
				Log.v(TAG, " Couldn't find startForeground or stopForeground "+ e);
			}
		}

		// Must run after the reflective lookups; if both lookups failed it only posts the
		// notification.
		startForegroundCompat(ONGOING_NOTIFICATION_ID, mNotif);
		
		// The PendingIntent is kept in a field so onDestroy can cancel the same alarm.
		Intent myIntent = new Intent(this, KeepAliveReceiver.class);
		mkeepAlivePendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mKeepAliveAlarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// check state after 10 minute to wake up
		mKeepAliveAlarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 10*60000, 10*60000, mkeepAlivePendingIntent);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void startWifiLock() {
		// WIFI_MODE_FULL_HIGH_PERF needs Honeycomb MR1, hence the TargetApi annotation.
		mWifiLock = mWifiManager.createWifiLock(
				WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName()
				+ "-wifi-call-lock");
		// Not reference counted, so the single release in onDestroy frees the lock however many
		// times it was acquired.
		mWifiLock.setReferenceCounted(false);
		mWifiLock.acquire();
	}

	/**
	 * Invokes the reflected method on this service; invocation failures are logged and swallowed
	 * so the caller carries on.
	 */
	void invokeMethod(Method method, Object[] mArgs) {
		try {
			method.invoke(this, mArgs);
			LogText.appendLog(TAG+" !!!!!!!!!!!!!!invokeMethod!!!!!!!!!!!!!!!!");
			Log.v(TAG,"!!!!!!!!!!!!!!invokeMethod!!!!!!!!!!!!!!!!");
		} catch (InvocationTargetException e) {
			// Should not happen.
			LogText.appendLog(TAG+" Unable to invoke method "+ e);
			Log.v(TAG, "Unable to invoke method "+ e);
		} catch (IllegalAccessException e) {
			// Should not happen.
			LogText.appendLog(TAG+" Unable to invoke method "+ e);
			Log.v(TAG, "Unable to invoke method "+ e);
		}
	}

	// we will be using this method to start the service in the foreground
	// with a notification indicating that we are ready to accept calls
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			LogText.appendLog(TAG+" !!!!!!!!!!!!!!startForegroundCompat !=null !!!!!!!!!!!!!!!!");
			Log.v(TAG,"!!!!!!!!!!!!!!startForegroundCompat !=null !!!!!!!!!!!!!!!!");
			// The int id is boxed to match the (int, Notification) signature looked up in
			// onCreate.
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
		} else {
			LogText.appendLog(TAG+" !!!!!!!!!!!!!!startForegroundCompat!!!!!!!!!!!!!!!!");
			Log.v(TAG,"!!!!!!!!!!!!!!startForegroundCompat!!!!!!!!!!!!!!!!");
			// Fall back on the old API.
			if (mSetForeground != null) {
				mSetForegroundArgs[0] = Boolean.TRUE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
			}
			// setForeground does not display anything, so the old path posts the notification
			// itself.
			notifyWrapper(id, notification);
		}
	}

	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			LogText.appendLog(TAG+" !!!!!!!!!!!!!!stopForegroundCompat !=null !!!!!!!!!!!!!!!!");
			Log.v(TAG,"!!!!!!!!!!!!!!stopForegroundCompat != null !!!!!!!!!!!!!!!!");
			// TRUE makes stopForeground remove the ongoing notification as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
		} else {
			LogText.appendLog(TAG+" !!!!!!!!!!!!!!stopForegroundCompat!!!!!!!!!!!!!!!!");
			Log.v(TAG,"!!!!!!!!!!!!!!stopForegroundCompat!!!!!!!!!!!!!!!!");
			// Fall back on the old API. 
			mNM.cancel(id);
			// On the old path the notification is cancelled first, then the foreground flag is
			// cleared.
			if (mSetForeground != null) {
				mSetForegroundArgs[0] = Boolean.FALSE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
			}
		}
	}

	// update the current state of the application icon
	public void refreshNetworkIcon() {
		// Rebuilds the notification from the latest stored PhoneState and reposts it under the
		// ongoing id; if createNotification returns null, notifyWrapper drops it and the previous
		// notification stays.
		LogText.appendLog(TAG+" !!!!!!!!!!!!!!refreshNetworkIcon!!!!!!!!!!!!!!!!");
		final Intent notifIntent = new Intent(this, incomingReceivedActivity);
		notifIntent.setAction(Intent.ACTION_MAIN);
		notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mNotifContentIntent = PendingIntent.getActivity(this, 0, notifIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mNotif = createNotification(this, mNotifContentIntent);
		notifyWrapper(ONGOING_NOTIFICATION_ID, mNotif);
	}
	
	/**
	 * Cancels the incoming-call notification (id 3) through the notification manager of the given
	 * context.
	 */
	public void clearNotification(Context mContext,int notificationId){
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(INCOMING_CALL_ID);
	}
	
	/**
	 * Shows the caller's text with the green icon in place of the status notification, under the
	 * same ongoing id; refreshNetworkIcon later restores the status text.
	 */
	public void setCallingIcon(String notifyText) {
		LogText.appendLog(TAG+" !!!!!!!!!!!!!!refreshNetworkIcon!!!!!!!!!!!!!!!!");
		final Intent notifIntent = new Intent(this, incomingReceivedActivity);
		notifIntent.setAction(Intent.ACTION_MAIN);
		notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		mNotifContentIntent = PendingIntent.getActivity(this, 0, notifIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		mNotif = Compatibility.createNotification(this,
				getString(R.string.app_name), notifyText,
				R.drawable.green_notification, 0, null,
				 mNotifContentIntent, true);
		notifyWrapper(ONGOING_NOTIFICATION_ID, mNotif);

	}
	
	// return a new notification with the correct status/description/icon...
	private Notification createNotification(Context context, PendingIntent contentIntent) {
		// Maps the stored state to a notification. Not logged in gives null. Connected gives
		// green, Connecting blue, NotAllowed yellow and NotConnected red, but those last two use
		// the white background text when SipManager reports the activity is not visible. Any other
		// state gives null.
		Notification notification = null;

		// Re-read on every build so the icon follows the latest persisted state, not the snapshot
		// taken in onCreate.
		phoneState = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, this.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE));
		if(phoneState.isLoggedIn()) {//if logged in
			if(phoneState.getAppState()==PhoneState.AppState.Connected) 
			{
				notification =Compatibility.createNotification(this,
						getString(R.string.app_name),
						getString(R.string.notifyConnected),
						R.drawable.green_notification, 0, null, 
						mNotifContentIntent, true);
			}
			if(phoneState.getAppState()==PhoneState.AppState.Connecting){
				notification =Compatibility.createNotification(this,
						getString(R.string.app_name),
						getString(R.string.notifyConnecting),
						R.drawable.blue_notification, 0, null, 
						mNotifContentIntent, true);
			}
			else if(phoneState.getAppState()==PhoneState.AppState.NotAllowed){
				// With the activity visible the specific reason is shown; otherwise the generic
				// background text.
				if(SipManager.isActivityVisible()==true){
					notification =Compatibility.createNotification(this,
							getString(R.string.app_name),
							getString(R.string.notifyNotAllowedDesc),
							R.drawable.yellow_notification, 0, null,
							mNotifContentIntent, true);
				}
				else {
					notification =Compatibility.createNotification(this,
							getString(R.string.app_name),
							getString(R.string.notifyBackground),
							R.drawable.white_notification, 0, null, 
							mNotifContentIntent, true);
				}
			}
			else if(phoneState.getAppState()==PhoneState.AppState.NotConnected){
				if(SipManager.isActivityVisible()==true){

					notification =Compatibility.createNotification(this,
							getString(R.string.app_name),
							getString(R.string.notifyNotConnected),
							R.drawable.red_notification, 0, null, 
							mNotifContentIntent, true);
				}
				else {
					notification =Compatibility.createNotification(this,
							getString(R.string.app_name),
							getString(R.string.notifyBackground),
							R.drawable.white_notification, 0, null, 
							mNotifContentIntent, true);
				}
			}

		}
		return notification;
	}

		/**
		 * Both this and onDestroy lock the service, so a post either completes before onDestroy
		 * clears instance or sees null and is dropped.
		 */
		private synchronized void notifyWrapper(int id, Notification notification) {

			// nothing to show when the service is gone or there is no notification
			if (instance == null || notification == null ) {
				LogText.appendLog(TAG+" Service not ready, discarding notification");
				Log.v(TAG,"Service not ready, discarding notification");
				return;
			}

			mNM.notify(id, notification);	

			LogText.appendLog(TAG+" !!!!!!!!!!!!!!notifyWrapper!!!!!!!!!!!!!!!!");
			Log.v(TAG,"!!!!!!!!!!!!!!notifyWrapper!!!!!!!!!!!!!!!!");
			return;
		}

		
	@Override
	public IBinder onBind(Intent intent) {
		LogText.appendLog(TAG+" !!!!!!!!!!!!!!onBind!!!!!!!!!!!!!!!!");
		Log.v(TAG," !!!!!!!!!!!!!!onBind!!!!!!!!!!!!!!!!");
		return null;
	}

	@Override
	public synchronized void onDestroy() {

		LogText.appendLog(TAG+" KeepAliveService onDestroy");
		Log.v(TAG, TAG+" onDestroy");
		// Cleared first so that any later notifyWrapper call is discarded while the service shuts
		// down.
		instance = null;
		stopForegroundCompat(ONGOING_NOTIFICATION_ID);
		mWifiLock.release();
		AlarmManager mKeepAliveAlarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancels using the same PendingIntent built in onCreate, which stops the repeating alarm.
		mKeepAliveAlarmMgr.cancel(mkeepAlivePendingIntent);
		super.onDestroy();
	}
}
