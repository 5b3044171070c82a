/*
 * Retries a pending top-up. When MainActivity is instantiated and a TopupPurchase is stored in
 * preferences, it asks MainActivity to call the top-up API; when none is stored, the service stops
 * itself.
 */
package com.calravo.mobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.helper.TopupPurchase;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.LogText;

public class PaymentJobService extends  Service {
	final static String TAG = "PaymentJobService";
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = getSharedPreferences("com.calravo.mobile", MODE_PRIVATE);
		// When MainActivity is not instantiated, neither branch runs and stopSelf is not called,
		// so the service keeps running.
		if(MainActivity.isInstanciated()){
			TopupPurchase topupPurchase = (TopupPurchase) GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, prefs);
			if(topupPurchase != null){
				LogText.appendLog(TAG +" Calling Topup");
				System.out.println(TAG +" Calling Topup");
				MainActivity.instance().callTopUpApi((TopupPurchase)GsonWrapper.retrieveObjectFromPrefs(TopupPurchase.class, MainActivity.prefs));
			}
			else{
				// Nothing is pending, so the service stops here.
				stopSelf();
			}
		}
		// START_STICKY_COMPATIBILITY: after being killed the service may be restarted, with
		// no guarantee that onStartCommand runs again.
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
