/*
 * Robolectric tests drive the app's push handling from end to end. Each test logs in through
 * AppHost against the backend server that AppHost starts. push() then broadcasts a RECEIVE intent
 * carrying every extra at once and waits for the notification whose id is the numeric actionid.
 * tap() reads the Intent saved in that notification's PendingIntent, so the test can start the
 * activity it names. The tests check notification titles, the store link, preferences, recent-call
 * rows and the page MainActivity shows, and they rely on setUp running AppHost.install() before
 * any login.
 */
package com.calravo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.fragments.KeypadFragment;
import com.calravo.mobile.activity.fragments.RecentFragment;
import com.calravo.mobile.activity.fragments.VoicemailFragment;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.login.LoginActivity;
import com.calravo.mobile.activity.util.GsonWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Push registration and push messages, delivered as Play services would: a RECEIVE broadcast with string extras. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    /**
     * The app's own preferences file: registration_id, recentCallsCounter,
     * shouldSelfDestroyServiceIfCallNotReceived and the user info saved at login are all read from
     * it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // SENDER_ID is a static field, so the value the registration test sets could otherwise
        // carry over into a test that runs after it.
        GCMRegisteration.SENDER_ID = "";
    }

    @Test
    public void pushTokenIsRegisteredAndSentAtTheNextLogin() throws Exception {
        GCMRegisteration.SENDER_ID = "123456789012";
        // this host has no Play services; a phone that has them goes on here from LoginActivity
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Registration runs off the main thread, so waitFor keeps pumping the main looper until a
        // non-empty token has been written to prefs.
        GCMRegisteration.getPushTokenInBackground(login);
        AppHost.waitFor(() -> !prefs.getString("registration_id", "").isEmpty());
        // The stored token is expected to be the package name and the sender id joined by a colon.
        assertEquals(app.getPackageName() + ":123456789012", prefs.getString("registration_id", ""));

        AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        // Logging in is what uploads the stored token: the backend must hold it against the device
        // id taken from the user info saved at login.
        assertEquals(prefs.getString("registration_id", ""), AppHost.backend.pushToken(user().userdeviceid));
    }

    @Test
    public void missedCallPushAddsARecentRowBadgeAndNotificationWhoseTapOpensRecent() throws Exception {
        ActivityController<MainActivity> main = AppHost.loginController(AppHost.PREPAID, AppHost.PASSWORD);
        AppHost.runStartedServices();
        // Pausing MainActivity means the push arrives while no activity is in front.
        main.pause();
        Notification note = push("2", user().voip.users[0].userid);
        assertEquals("Call from: Bob(6135550123)", note.extras.getString(Notification.EXTRA_TITLE));
        // The push bumps the missed-call counter in prefs, and the badge on the drawer's Recent
        // row (child 1) is expected to show the same count once MainActivity resumes and the
        // looper runs.
        assertEquals(1, prefs.getInt("recentCallsCounter", 0));
        main.resume();
        idle();
        ListView drawer = (ListView) main.get().findViewById(R.id.lstLeftDrawer);
        assertEquals("1", ((TextView) drawer.getChildAt(1).findViewById(R.id.txtItemCount)).getText().toString());

        // newIntent hands the tap to the MainActivity that is already running, unlike the cold
        // starts in the next test, which build a new activity from the tap's intent.
        main.newIntent(tap(note, MainActivity.class));
        idle();
        RecentFragment recent = (RecentFragment) AppHost.page(main.get());
        assertEquals(1, recent.getListView().getAdapter().getCount());
        Cursor row = (Cursor) recent.getListView().getAdapter().getItem(0);
        assertEquals("Missed", row.getString(row.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_CALL_TYPE)));
        assertEquals("Bob", row.getString(row.getColumnIndex(RecentCallsInfo.RECENT_COLUMN_NAME)));
    }

    @Test
    public void callUpdateAndVoicemailPushesShowTheirNoticesAndTapsOpenTheirPages() throws Exception {
        ActivityController<MainActivity> main = AppHost.loginController(AppHost.PREPAID, AppHost.PASSWORD);
        AppHost.runStartedServices();
        main.pause();
        Notification call = push("3", user().voip.users[0].userid);
        assertEquals("Call from: Bob\n(6135550123)", call.extras.getString(Notification.EXTRA_TITLE));
        // The call push is expected to queue a service start; waitFor pumps the looper until one
        // is queued, and that one must be SipJobService.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(prefs.getBoolean("shouldSelfDestroyServiceIfCallNotReceived", false));
        assertEquals(SipJobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // a cold start: the tap starts the app's process again, where no KeepAliveService runs yet
        Field service = KeepAliveService.class.getDeclaredField("instance");
        service.setAccessible(true);
        service.set(null, null);
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, tap(call, MainActivity.class)).setup().get();
        idle();
        assertTrue(AppHost.page(cold) instanceof RecentFragment);

        // userid 7 is passed as it stands, not the logged-in user's id read from prefs, and the
        // voicemail notice is still expected.
        Notification voicemail = push("4", 7);
        assertEquals("Voicemail from: Bob(6135550123)", voicemail.extras.getString(Notification.EXTRA_TITLE));
        cold = Robolectric.buildActivity(MainActivity.class, tap(voicemail, MainActivity.class)).setup().get();
        idle();
        assertTrue(AppHost.page(cold) instanceof VoicemailFragment);

        Notification update = push("1", 7);
        // The update push (actionid "1") does not open one of the app's activities, so tap() would
        // fail its component check; its saved intent instead carries a market: link to the app's
        // own package.
        Intent store = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void missedCallTapWhenLoggedOutLogsInAgain() throws Exception {
        ActivityController<MainActivity> main = AppHost.loginController(AppHost.PREPAID, AppHost.PASSWORD);
        AppHost.runStartedServices();
        // Logging out goes through the drawer's logout row and the positive button of the
        // confirmation dialog it shows.
        AppHost.openPage(main.get(), R.string.menuLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Notification note = push("2", user().voip.users[0].userid);
        // With the user logged out, the tap is expected to open LoginActivity, which is then
        // expected to log in again by itself and finish.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap(note, LoginActivity.class)).setup().get();
        AppHost.waitFor(login::isFinishing);
        Intent again = AppHost.nextStarted(MainActivity.class);
        // The push's actionid survives the login hop as an extra on the MainActivity it starts.
        assertEquals("2", again.getStringExtra("actionid"));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        idle();
        assertTrue(AppHost.page(opened) instanceof KeypadFragment);
    }

    private static void idle() {
        // Runs the main looper 400 ms ahead, so tasks posted with a delay up to then also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private VoipUserInfo user() {
        return GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs);
    }

    /** Delivers a push as Play services do and returns the notification the app shows for it. */
    private Notification push(String actionid, int userid) throws Exception {
        // Every push carries all five extras, whatever its kind, so each test only varies actionid
        // and userid.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("actionid", actionid)
                .putExtra("userid", String.valueOf(userid)).putExtra("calleridName", "Bob")
                .putExtra("calleridNumber", "6135550123").putExtra("message", "A new version is out"));
        idle();
        // Services the receiver asked to start are run here, so work done in them finishes before
        // the wait below.
        AppHost.runStartedServices();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the actionid as an int, so push("2", …) waits for notification 2;
        // a non-numeric actionid throws NumberFormatException before any wait.
        int id = Integer.parseInt(actionid);
        AppHost.waitFor(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    /** The intent a tap on the notification starts, checked to open the given activity. */
    private static Intent tap(Notification note, Class<?> opens) {
        // getSavedIntent is the Intent the PendingIntent was built with; the asserts make every
        // tap open the expected activity and carry fromNotification=true.
        Intent intent = shadowOf(note.contentIntent).getSavedIntent();
        assertNotNull(intent);
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        return intent;
    }
}
