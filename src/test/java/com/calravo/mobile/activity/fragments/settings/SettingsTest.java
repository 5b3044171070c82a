/*
 * Robolectric tests that drive the Settings list and its sub-pages by tapping rows, then check
 * what the page shows, what SettingsInfo and PhoneState hold in MainActivity.prefs, and what the
 * SIP SDK was given. setUp logs in through AppHost, runs the started services, keeps the
 * application's SDK and opens the Settings page, so each test starts from that list. The static
 * helpers row, tap and idle run the main looper for 400 ms of fake time before reading or after
 * clicking, so the views they read are laid out and posted work has run. settings and appState
 * reread the stored JSON on each call. Changes that need a new registration go through reRegister,
 * or an alarm to SipJobReceiver followed by running the started services.
 */
package com.calravo.mobile.activity.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calravo.mobile.SipJobReceiver;
import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.fragments.RecentFragment;
import com.calravo.mobile.activity.fragments.VoicemailFragment;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.PhoneState;
import com.calravo.mobile.activity.util.SearchContacts;
import com.portsip.PortSipSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The Settings page and the sub-pages that only change local settings and the SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsTest {

    /**
     * Kept as a field so a test can pass a new intent to the same activity, as the voicemail
     * notification case does.
     */
    private ActivityController<MainActivity> activity;
    private MainActivity main;
    /**
     * The SDK instance held by the SipManager application; the codec, audio, STUN and port tests
     * read back from it what the app set.
     */
    private PortSipSdk sdk;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        activity = AppHost.loginController(AppHost.PREPAID, AppHost.PASSWORD);
        main = activity.get();
        AppHost.runStartedServices();
        sdk = ((SipManager) main.getApplication()).getPortSIPSDK();
        // The Settings page is opened last, so every row position used in the tests refers to its
        // list.
        AppHost.openPage(main, R.string.menuSettings);
    }

    @Test
    public void settingsPageShowsItsRowsAndValues() {
        // Each title is a string resource name looked up at run time, so row i must show the
        // string named at index i; adding or moving a row shifts every index after it, here and in
        // the other tests.
        String[] titles = {"settingsGeneral", "settingsGenRecent", "default_number", "data_network", "CALL_SETTINGS",
                "call_quality", "audio_settings", "ADVANCED_SETTINGS", "network_settings", "receive_push_notifications",
                "logs_report", "APP_INFO", "Version"};
        for (int i = 0; i < titles.length; i++) {
            int id = main.getResources().getIdentifier(titles[i], "string", main.getPackageName());
            assertEquals(main.getString(id), text(row(main, i), R.id.txtSViewItem));
        }
        // Row 1 shows the saved recent limit, row 2 the active number with its city, row 3 the
        // network mode, row 5 the quality band and row 12 the version; row 9's box starts checked
        // and row 10 shows its send-report button.
        assertEquals("Show Last 20", text(row(main, 1), R.id.txtSViewDesc));
        assertEquals("(416) 555-0100  (Toronto)", text(row(main, 2), R.id.txtSViewDesc));
        assertEquals(main.getString(R.string.settingsCSWifiData), text(row(main, 3), R.id.txtSViewDesc));
        assertEquals(main.getString(R.string.settingsCQHighBandTitle), text(row(main, 5), R.id.txtSViewDesc));
        assertTrue(((CheckBox) row(main, 9).findViewById(R.id.checkSViewItem)).isChecked());
        assertEquals(View.VISIBLE, row(main, 10).findViewById(R.id.btnSViewSendReport).getVisibility());
        assertEquals("1.0", text(row(main, 12), R.id.txtSViewDesc));
    }

    @Test
    public void recentLimitCapsTheRecentPage() throws Exception {
        // Stores 35 recent calls, numbers 4165550110 through 4165550144, so a cap of 30 visibly
        // cuts the list; the seven fields each row needs come from SearchContacts in the order the
        // RecentCallsInfo constructor takes them.
        for (int i = 0; i < 35; i++) {
            List<String> c = SearchContacts.searchContacts(main, "41655501" + (10 + i), "Recent", "Missed", "FREE");
            main.ormHelper.getRecentDataDao().create(new RecentCallsInfo(c.get(0), c.get(1), c.get(2), c.get(3), c.get(4), c.get(5), c.get(6)));
        }
        // Tapping row 1 puts the limit choices in the same list view, where row 2 reads 30;
        // tapping that row checks its radio and saves 30 as recentLimitAmount.
        tap(row(main, 1));
        assertEquals("30", text(row(main, 2), R.id.txtSViewItem));
        tap(row(main, 2));
        assertTrue(((CompoundButton) row(main, 2).findViewById(R.id.rdoSViewItem)).isChecked());
        assertEquals(30, settings().recentLimitAmount);

        AppHost.openPage(main, R.string.menuRecent);
        assertTrue(AppHost.page(main) instanceof RecentFragment);
        // With 35 calls stored, an adapter count of 30 shows that the Recent page applies the
        // saved limit, not just that it was saved.
        assertEquals(30, ((RecentFragment) AppHost.page(main)).getListView().getAdapter().getCount());
    }

    @Test
    public void defaultNumberListsEveryNumberAndSavesTheOneTapped() {
        // the user's second number is the active one, as the server may answer
        VoipUserInfo info = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, MainActivity.prefs);
        // first keeps the first number's id so the later tap on row 0 can be checked against the
        // stored activeDid; making the second number active beforehand tests that the checked
        // radio follows the saved value rather than list order.
        int first = info.voip.users[0].dids[0].didid;
        info.voip.users[0].activeDid = info.voip.users[0].dids[1].didid;
        GsonWrapper.saveObjectToPrefs(info, MainActivity.prefs);
        // On the default-number page the rows follow the user's dids, so row 1 is the second
        // number and must be the checked one.
        tap(row(main, 2));
        assertTrue(AppHost.page(main) instanceof DefaultNumberFragment);
        assertEquals("(418) 555-0100", text(row(main, 1), R.id.txtSViewItem));
        assertEquals("QUEBEC CITY", text(row(main, 1), R.id.txtSViewDesc));
        assertTrue(((CompoundButton) row(main, 1).findViewById(R.id.rdoSViewItem)).isChecked());
        assertFalse(((CompoundButton) row(main, 0).findViewById(R.id.rdoSViewItem)).isChecked());
        // The tap saves the first number as activeDid at once and moves the check from row 1 to
        // row 0.
        tap(row(main, 0));
        assertEquals(first, GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, MainActivity.prefs).voip.users[0].activeDid);
        assertTrue(((CompoundButton) row(main, 0).findViewById(R.id.rdoSViewItem)).isChecked());
        assertFalse(((CompoundButton) row(main, 1).findViewById(R.id.rdoSViewItem)).isChecked());

        // a voicemail notification opens its page over this one; back shows this page again, its rows not repeated
        activity.newIntent(new Intent(main, MainActivity.class).putExtra("fromNotification", true).putExtra("actionid", "4"));
        // Idling lets the work posted by the new intent run before the current page is checked.
        idle();
        assertTrue(AppHost.page(main) instanceof VoicemailFragment);
        main.onBackPressed();
        idle();
        // This user has two numbers, so a count of 2 after coming back shows the list was not
        // filled a second time when its view was rebuilt.
        assertEquals(2, ((ListView) AppHost.page(main).getView().findViewById(R.id.lstSettingView)).getCount());
    }

    @Test
    public void wifiOnlyOnMobileDataIsNotAllowedUntilLifted() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes a connected mobile-data network as the active one, so Wi-Fi only leaves the app no
        // allowed network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        tap(row(main, 3));
        assertTrue(AppHost.page(main) instanceof DataNetworkFragment);
        // The tap goes to the radio itself, which shows a confirm dialog; the saved value is
        // checked only after the positive button.
        tap(row(main, 2).findViewById(R.id.rdoSViewItem));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.settingsCSWifiOnlyDesc), message(confirm));
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // Wi-Fi only is stored as 2; the state reads NotAllowed at once and still after the
        // SipJobReceiver alarm has run its services, and the popup MainActivity shows says so.
        assertEquals(2, settings().network);
        assertEquals(PhoneState.AppState.NotAllowed, appState());
        AppHost.fireAlarm(SipJobReceiver.class);
        AppHost.runStartedServices();
        assertEquals(PhoneState.AppState.NotAllowed, appState());
        assertEquals("Not Allowed", popup());

        // Going back to Wi-Fi plus data while still on mobile confirms with its own text, saves 1,
        // and the next alarm cycle reaches Connected.
        tap(row(main, 1).findViewById(R.id.rdoSViewItem));
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.settingsCSWifiDataDesc), message(confirm));
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, settings().network);
        AppHost.fireAlarm(SipJobReceiver.class);
        AppHost.runStartedServices();
        assertEquals(PhoneState.AppState.Connected, appState());
        assertTrue(((CompoundButton) row(main, 1).findViewById(R.id.rdoSViewItem)).isChecked());
    }

    @Test
    public void callQualitySetsTheCodecAndKeepsItForTheNextRegistration() throws Exception {
        tap(row(main, 5));
        assertTrue(AppHost.page(main) instanceof CallQualityFragment);
        // Row 2's radio applies without a dialog: the SDK's codec list becomes just 18 and
        // bandwidth is saved as 2.
        tap(row(main, 2).findViewById(R.id.rdoSViewItem));
        assertEquals(Arrays.asList(18), sdk.getAudioCodecs());
        assertEquals(2, settings().bandwidth);

        // reRegister shows the choice is read back for the next registration, not only set on the
        // live SDK.
        reRegister();
        assertEquals(Arrays.asList(18), sdk.getAudioCodecs());

        // a tap on the high band's row asks as its radio does; cancelled, only the low band stays checked
        tap(row(main, 1));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(main.getString(R.string.settingsCQHighBandDescPopUP), message(ask));
        // Cancelling must leave the saved bandwidth and the SDK codecs as they were and undo the
        // high band's check.
        tap(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(((CompoundButton) row(main, 1).findViewById(R.id.rdoSViewItem)).isChecked());
        assertTrue(((CompoundButton) row(main, 2).findViewById(R.id.rdoSViewItem)).isChecked());
        assertEquals(2, settings().bandwidth);
        assertEquals(Arrays.asList(18), sdk.getAudioCodecs());

        // Confirming the high band through its radio replaces the codec list with 0 and saves
        // bandwidth as 1.
        tap(row(main, 1).findViewById(R.id.rdoSViewItem));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.settingsCQHighBandDescPopUP), message(confirm));
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Arrays.asList(0), sdk.getAudioCodecs());
        assertEquals(1, settings().bandwidth);
    }

    @Test
    public void audioBoxesSwitchTheSdkAtOnceAndAreSaved() {
        tap(row(main, 6));
        assertTrue(AppHost.page(main) instanceof AudioSettings);
        // One tap on each of rows 1 to 5 flips every box, so VAD and AGC end on and AEC, CNG and
        // ANS off, both in the SDK (AEC and ANS read 0, AGC 1) and in the saved SettingsInfo.
        for (int i = 1; i <= 5; i++) {
            tap(row(main, i).findViewById(R.id.checkSViewItem));
        }
        assertTrue(sdk.isVADEnabled());
        assertEquals(0, sdk.getAEC());
        assertFalse(sdk.isCNGEnabled());
        assertEquals(1, sdk.getAGC());
        assertEquals(0, sdk.getANS());
        SettingsInfo saved = settings();
        assertTrue(saved.isVADEnabled && !saved.isAECEnabled && !saved.isCNGEnabled && saved.isAGCEnabled && !saved.isANSEnabled);
        assertTrue(((CheckBox) row(main, 1).findViewById(R.id.checkSViewItem)).isChecked());
    }

    @Test
    public void stunAndAlternatePortAreSavedAndRegisteredWith() throws Exception {
        tap(row(main, 8));
        assertTrue(AppHost.page(main) instanceof NetworkSettings);
        // Checking STUN saves it at once but leaves the state NotConnected until the alarm cycle
        // registers again, after which the SDK holds the STUN host and port 3478.
        tap(row(main, 1).findViewById(R.id.checkSViewItem));
        assertTrue(settings().isSTUNEnabled);
        assertEquals(PhoneState.AppState.NotConnected, appState());
        AppHost.fireAlarm(SipJobReceiver.class);
        AppHost.runStartedServices();
        assertEquals(PhoneState.AppState.Connected, appState());
        assertEquals("stun.voip-provider.example", sdk.getStunServer());
        assertEquals(3478, sdk.getStunServerPort());

        // the box starts checked while the default port 5060 is used: the first tap turns it off
        CheckBox altPort = (CheckBox) row(main, 2).findViewById(R.id.checkSViewItem);
        assertTrue(altPort.isChecked());
        // The first tap saves 5060 and the second 8700; reRegister then shows that the SDK's SIP
        // server port follows the saved port.
        tap(altPort);
        assertEquals(5060, settings().getSipPort());
        tap(row(main, 2).findViewById(R.id.checkSViewItem));
        assertEquals(8700, settings().getSipPort());
        reRegister();
        assertEquals(8700, sdk.getSipServerPort());
    }

    /**
     * Asks SipManager to re-register, then runs the alarm path and its services, and fails the
     * test unless the stored state is Connected before the caller checks the SDK.
     */
    private void reRegister() throws Exception {
        ((SipManager) main.getApplication()).reRegisterPortSip();
        AppHost.fireAlarm(SipJobReceiver.class);
        AppHost.runStartedServices();
        assertEquals(PhoneState.AppState.Connected, appState());
    }

    /**
     * Rereads SettingsInfo from MainActivity.prefs on each call, so asserts compare against what
     * the app last saved.
     */
    static SettingsInfo settings() {
        return GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, MainActivity.prefs);
    }

    /**
     * The app state as stored in MainActivity.prefs, which the NotAllowed, NotConnected and
     * Connected checks compare.
     */
    static PhoneState.AppState appState() {
        return GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, MainActivity.prefs).getAppState();
    }

    /** The row at this position of the current page's settings list, as laid out on screen. */
    static View row(MainActivity main, int position) {
        // Idles first so a tap just made has redrawn the list before its children are read.
        idle();
        ListView list = (ListView) AppHost.page(main).getView().findViewById(R.id.lstSettingView);
        // Subtracting the first visible position turns an adapter position into a child index; a
        // row that is not laid out gives null, and the tall h1200dp screen set on the class lays
        // out every row these tests use.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The text of the latest status popup MainActivity showed. */
    static String popup() {
        // Robolectric's application shadow keeps the latest PopupWindow shown; its content holds
        // the toast_msg TextView.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) popup.getContentView().findViewById(R.id.toast_msg)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void tap(View view) {
        // performClick runs the click listener at once; idle then lets posted work such as dialogs
        // and page changes run before the caller checks.
        view.performClick();
        idle();
    }

    static void idle() {
        // Advances the fake clock 400 ms and runs everything due by then, so work the app posts
        // with a longer delay is not seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
