/*
 * Turns incoming GCM messages into notifications and call-related side effects. Each non-empty
 * message of type send-error, deleted or message goes to sendNotification, which switches on the
 * numeric "actionid" extra. Action 1 shows an update notice that opens the store listing. Action 2
 * records a missed call for the current user in the recent-calls database and notifies. Action 3
 * notifies of an incoming call and may start SipJobService. Action 4 notifies of a voicemail.
 * Login state (PhoneState) and the current user (VoipUserInfo) are read from the
 * "com.calravo.mobile" shared preferences, and the wake lock taken by the broadcast receiver is
 * released after handling.
 */
package com.calravo.mobile;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.compatibility.Compatibility;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.login.LoginActivity;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.SearchContacts;

import java.sql.SQLException;
import java.util.ArrayList;

public class GCMIntentService extends IntentService {


  NotificationCompat.Builder builder;
  static final String TAG = "YAppMobileGCM";
  private NotificationManager mNotificationManager;
  CountDownTimer cdt = null;


  public GCMIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);
    System.out.println("Intent service: "+messageType);

    // All three message types take the same path. Unknown types and empty bundles produce no
    // notification, but the wake lock below is still released.
    if (!extras.isEmpty()) { // has effect of unparcelling Bundle
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        sendNotification(extras);
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
       sendNotification(extras);
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        sendNotification(extras);
      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GCMBroadcastReceiver.completeWakefulIntent(intent);
    Log.i(TAG, "Received: " + extras.toString());       
  }

  // extras carry actionid, userid, calleridName, calleridNumber and message
  private void sendNotification(Bundle bundle){

    mNotificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent intent;
    // Nothing happens when "actionid" is missing, null, or the literal string "null".
    if(bundle.containsKey("actionid")){
      String actionId = bundle.getString("actionid");
      if(actionId != null && !actionId.equalsIgnoreCase("null")){
        // parseInt throws NumberFormatException on a non-numeric id. The id doubles as the
        // PendingIntent request code and the notification id, so each action type has one slot: a
        // later message with the same id replaces the earlier notification.
        int id = Integer.parseInt(actionId);                            
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        PendingIntent contentIntent;
        PhoneState state = GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, sharedPreferences);
        // Tapping the notification opens MainActivity when the saved PhoneState says the user is
        // logged in, and LoginActivity otherwise, including when no state is saved.
        if(state != null && state.isLoggedIn())
          intent = new Intent(this, MainActivity.class);
        else
          intent = new Intent(this, LoginActivity.class);        
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target activity and
        // delivers this intent to it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);      
        intent.putExtra("fromNotification", true);
        // The whole push bundle is copied so the opened activity can read actionid and the caller
        // fields alongside "fromNotification".
        intent.putExtras(bundle);
        // FLAG_UPDATE_CURRENT makes a pending intent with the same request code take on this
        // message's extras, rather than keep those of an earlier message.
        contentIntent = PendingIntent.getActivity(this, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // show a notification only for version update
        if(id==1){
          // For the update notice the launcher intent is replaced by an ACTION_VIEW on a market
          // URI for this package, so a tap opens the store page.
          Uri uri = Uri.parse( "market://details?id=" + getPackageName().toString() );
          contentIntent = PendingIntent.getActivity(this, id, new Intent( Intent.ACTION_VIEW, uri ), 0 );
          Notification note = Compatibility.createNotification(
              this,
              getString(R.string.app_name),
              bundle.getString("message"),
              R.drawable.app_icon_wht_copy, 
              0,
              null,
              contentIntent,
              false);
          mNotificationManager.notify(Integer.parseInt(bundle.getString("actionid")), note);
        }
        // show a notification only if the call is for the current user
        if(id == 2){

          // The push's userid is compared with the first user in the saved VoipUserInfo. Calls for
          // any other user are dropped without a notification. This path expects a VoipUserInfo to
          // have been saved already.
          int userid = Integer.parseInt(bundle.getString("userid"));// current user id        
          VoipUserInfo userInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, sharedPreferences);
          if(userInfo.voip.users != null && userid == userInfo.voip.users[0].userid){            
            // The Application object is cast to SipManager, which owns the database helper used
            // below.
            SipManager sipManager = (SipManager)this.getApplication();                    
            //create recent calls
            ArrayList<String> details = SearchContacts.searchContacts(this, bundle.getString("calleridNumber"), "Recent", "Missed","FREE");

            RecentCallsInfo recentCallsInfo;
            // SearchContacts returns a list read at indexes 0 to 6. When the first entry is
            // "Unknown", meaning no contact matched, the caller name from the push is used as the
            // display name instead.
            if(details.get(0).equals("Unknown"))
              recentCallsInfo = new RecentCallsInfo(bundle.getString("calleridName"), details.get(1), details.get(2),  details.get(3), details.get(4), details.get(5),details.get(6));              
            else
              recentCallsInfo = new RecentCallsInfo(details.get(0), details.get(1), details.get(2),  details.get(3), details.get(4), details.get(5),details.get(6));              


            // The counter goes up by one for each missed call recorded. commit writes
            // synchronously, which is acceptable because onHandleIntent runs on a worker thread.
            int recentCallsCounter = sharedPreferences.getInt("recentCallsCounter", 0);
            sharedPreferences.edit().putInt("recentCallsCounter", (recentCallsCounter+1)).commit();                                             
            try{
              Dao<RecentCallsInfo, Integer> recentdaoAccess = sipManager.getDatabaseHelper().getRecentDataDao();
              // If the insert fails, the exception is printed and the notification below is still
              // shown.
              recentdaoAccess.create(recentCallsInfo);
            } catch (SQLException e) {
              e.printStackTrace();
            }
            String msg = "Call from: "+bundle.getString("calleridName")+"("+bundle.getString("calleridNumber")+")";

            Notification note = Compatibility.createNotification(
                this,
                getString(R.string.app_name),
                msg,
                R.drawable.app_icon_wht_copy, 
                0,
                null,
                contentIntent,
                false);
            mNotificationManager.notify(Integer.parseInt(bundle.getString("actionid")), note);
          }
        }
        // Unlike action 2, the incoming-call notification is posted before the user check, so it
        // appears whatever the userid. SipJobService is started only when no activity is visible,
        // the user matches, and PhoneState says logged in.
        if(id==3){

          String msg = "Call from: "+bundle.getString("calleridName")+"\n("+bundle.getString("calleridNumber")+")";
          Notification note = Compatibility.createNotification(
              this,
              getString(R.string.app_name),
              msg,
              R.drawable.app_icon_wht_copy, 
              0,
              null,
              contentIntent,
              false);
          mNotificationManager.notify(Integer.parseInt(bundle.getString("actionid")), note);
          int userid = Integer.parseInt(bundle.getString("userid"));// current user id        
          VoipUserInfo userInfo = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, sharedPreferences);
          
          if(!SipManager.isActivityVisible() && userInfo.voip.users != null && userid == userInfo.voip.users[0].userid){
            if(state != null && state.isLoggedIn()){          
            // set shared preference for stopping service;
            sharedPreferences.edit().putBoolean("shouldSelfDestroyServiceIfCallNotReceived", true).commit();

            // deferred work
            startService(new Intent(this,SipJobService.class));
            }
          }
        }
        // Voicemail notices follow the same pattern as action 3's notification, without any user
        // check or side effect.
        if(id==4){
          String msg = "Voicemail from: "+bundle.getString("calleridName")+"("+bundle.getString("calleridNumber")+")";
          Notification note = Compatibility.createNotification(
              this,
              getString(R.string.app_name),
              msg,
              R.drawable.app_icon_wht_copy, 
              0,
              null,
              contentIntent,
              false);
          mNotificationManager.notify(Integer.parseInt(bundle.getString("actionid")), note);           
        }
      }


    }
  }
}
