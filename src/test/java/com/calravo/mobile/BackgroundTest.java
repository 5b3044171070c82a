/*
 * Robolectric tests that drive the SIP manager, MainActivity's lifecycle and connectivity
 * broadcasts. They then check ongoing notification 100, the PhoneState stored as JSON in prefs,
 * started and stopped services, and scheduled alarms. setUp logs in a prepaid account and runs the
 * services that login started, so each test begins registered. The helpers read state back:
 * state() parses PhoneState through GsonWrapper, status() reads the network text, assertOngoing
 * checks the notification, and idle() advances the main looper so posted work runs.
 */
package com.calravo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.fragments.InCallDialerFragment;
import com.calravo.mobile.activity.fragments.KeypadFragment;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.PhoneState.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** The ongoing notification, going to the background and back, and connectivity changes. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private Application app;
    private SipManager sip;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        main = AppHost.loginController(AppHost.PREPAID, AppHost.PASSWORD);
        // Running these services is what makes the first test see the connected notification
        // straight away.
        AppHost.runStartedServices();
        app = RuntimeEnvironment.getApplication();
        // The Application object is the SipManager itself, so the cast gives the tests its SIP
        // state and methods.
        sip = (SipManager) app;
    }

    @Test
    public void ongoingNotificationShowsEveryStateInItsColour() {
        assertOngoing(R.drawable.green_notification, R.string.notifyConnected);
        // Re-registering shows red at once; establishConnection shows blue until idle() lets the
        // registration finish and green returns.
        sip.reRegisterPortSip();
        assertOngoing(R.drawable.red_notification, R.string.notifyNotConnected);
        sip.establishConnection();
        assertOngoing(R.drawable.blue_notification, R.string.notifyConnecting);
        idle();
        assertOngoing(R.drawable.green_notification, R.string.notifyConnected);

        // Makes the active network mobile data, so the wifi-only setting changed next is checked
        // against it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        // With mobile data, setting 2 shows the yellow not-allowed state; after pause, setting 1
        // shows the white background notification instead.
        sip.changeWifiOnly(2);
        assertOngoing(R.drawable.yellow_notification, R.string.notifyNotAllowedDesc);
        main.pause();
        sip.changeWifiOnly(1);
        assertOngoing(R.drawable.white_notification, R.string.notifyBackground);
    }

    @Test
    public void backgroundDropsTheRegistrationAndTheFrontRegistersAgain() throws Exception {
        // Stopping the activity sends the app to the background; the wait ends once the prefs flag
        // isReceiverEnabled turns false.
        main.pause().stop();
        SharedPreferences prefs = app.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        AppHost.waitFor(() -> !prefs.getBoolean("isReceiverEnabled", true));
        // In the background the user stays logged in, but the SIP stack is no longer initialised.
        assertEquals(AppState.NotConnected, state().getAppState());
        assertTrue(state().isLoggedIn());
        assertFalse(state().isInitialized());
        assertOngoing(R.drawable.white_notification, R.string.notifyBackground);
        assertTrue("the keep-alive service holds its wifi lock",
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount() > 0);
        // Drains the whole stopped-service queue, since the SipJobService stop need not be its
        // first entry.
        boolean sipJobStopped = false;
        for (Intent stopped = shadowOf(app).getNextStoppedService(); stopped != null; stopped = shadowOf(app).getNextStoppedService()) {
            sipJobStopped |= SipJobService.class.getName().equals(stopped.getComponent().getClassName());
        }
        assertTrue(sipJobStopped);

        // Brings the activity back; one second of looper time lets it re-register, and the started
        // services then complete it.
        main.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.runStartedServices();
        assertEquals(AppState.Connected, state().getAppState());
        assertOngoing(R.drawable.green_notification, R.string.notifyConnected);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long sipJobAt = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (SipJobReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                sipJobAt = alarm.triggerAtTime;
            }
        }
        // The SipJobReceiver alarm, the last one matched by the loop, must fall exactly 7000 ms
        // after the current shadow clock.
        assertEquals(SystemClock.elapsedRealtime() + 7000, sipJobAt);
        assertTrue(AppHost.fireAlarm(SipJobReceiver.class));
        assertEquals(SipJobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the ten-minute keep-alive alarm finds no KeepAliveService among the running services and starts it
        assertTrue(AppHost.fireAlarm(KeepAliveReceiver.class));
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // and again every ten minutes after
        assertTrue(AppHost.fireAlarm(KeepAliveReceiver.class));
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectivityBroadcastsRegisterAgainOrEndTheCall() throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // the receiver passes over the first broadcast: on a phone, the sticky one handed to it when registered
        connectivity(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Only this second broadcast is acted on, and the state is still NotConnected until the
        // services run.
        connectivity(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        assertEquals(AppState.NotConnected, state().getAppState());
        // the manifest's ConnectivityReceiver also probes the internet and reports to NetworkConnService, twice
        AppHost.waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .filter(s -> NetworkConnService.class.getName().equals(s.getComponent().getClassName())).count() == 2);
        // Running the probe reports, then the SipJobReceiver alarm and the service it starts,
        // brings the registration to Connected.
        AppHost.runStartedServices();
        AppHost.fireAlarm(SipJobReceiver.class);
        AppHost.runStartedServices();
        assertEquals(AppState.Connected, state().getAppState());
        // The status text is the notifyConnected string followed by one space.
        assertEquals(app.getString(R.string.notifyConnected) + " ", status());

        ((EditText) main.get().findViewById(R.id.edtKeyInput)).setText("6135550123");
        main.get().findViewById(R.id.btnKeyPhone).performClick();
        idle();
        assertTrue(AppHost.page(main.get()) instanceof InCallDialerFragment);
        long call = sip.session.getSessionId();
        assertTrue(sip.getPortSIPSDK().hasSession(call));

        // Losing all connectivity must end that session, set NotConnected, pop up "Not Connected"
        // and return to the keypad.
        connectivity(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(sip.getPortSIPSDK().hasSession(call));
        assertEquals(AppState.NotConnected, state().getAppState());
        TextView popup = (TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.toast_msg);
        assertEquals("Not Connected", popup.getText().toString());
        assertTrue(AppHost.page(main.get()) instanceof KeypadFragment);
        assertEquals(app.getString(R.string.notifyNotConnected) + " ", status());
    }

    /**
     * Idles after sending, so the receivers have run before the caller asserts.
     */
    private void connectivity(Intent broadcast) {
        app.sendBroadcast(broadcast);
        idle();
    }

    private String status() {
        return ((TextView) main.get().findViewById(R.id.txtNetQual)).getText().toString();
    }

    private PhoneState state() {
        SharedPreferences prefs = app.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        return GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs);
    }

    /**
     * Reads notification 100 and checks its title string, its small icon resource and that it is
     * flagged ongoing.
     */
    private void assertOngoing(int icon, int text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getNotification(100);
        assertEquals(app.getString(text), note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(icon, note.getSmallIcon().getResId());
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    /**
     * Advances the paused main looper by 400 ms, running whatever was posted or delayed within
     * that window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
