/*
 * Robolectric tests cover calling. Each test logs in as the prepaid user through AppHost, adds the
 * contact "Bob Stone", and keeps the application cast to SipManager together with its PortSipSdk.
 * Outgoing steps are driven by clicking the keypad and in-call buttons. Call progress is driven by
 * invoking SipManager's onInvite… callbacks directly, as the SDK would. Results are read back from
 * the SDK's recorded state (last called URI, open sessions, mute, DTMF, reject code), from the
 * recent-calls table through ormHelper, and from the fragment tagged CURRENT_FRAGMENT. Most call
 * tests first run the services started at login, since call handling is expected to need them.
 */
package com.calravo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calravo.mobile.KeepAliveService;
import com.calravo.mobile.activity.fragments.InCallDialerFragment;
import com.calravo.mobile.activity.fragments.KeypadFragment;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.stubs.ContactsStubProvider;
import com.portsip.PortSipSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Dialling from the keypad, voicemail, the in-call screen, incoming calls and "your number". */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final String DOMAIN = "@sip.voip-provider.example";
    /**
     * Kept so tests can pause the activity and hand it new intents, as the background-call test
     * does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SipManager sip;
    private PortSipSdk sdk;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        controller = AppHost.loginController(AppHost.PREPAID, AppHost.PASSWORD);
        main = controller.get();
        ContactsStubProvider.addContact(main.getContentResolver(), "Bob Stone", false, "6135550123");
        // SIP events are injected by calling the callbacks on this object directly.
        sip = (SipManager) main.getApplication();
        // Holds the calls the app made, queried through getLastCalledUri, hasSession, isMuted,
        // getLastDtmf and getLastRejectCode.
        sdk = sip.getPortSIPSDK();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void type(String digits) {
        // keys[n] is the button for digit n, so c - '0' picks it: '7' gives 7 and imbKeySeven.
        int[] keys = {R.id.imbKeyZero, R.id.imbKeyOne, R.id.imbKeyTwo, R.id.imbKeyThree, R.id.imbKeyFour,
            R.id.imbKeyFive, R.id.imbKeySix, R.id.imbKeySeven, R.id.imbKeyEight, R.id.imbKeyNine};
        for (char c : digits.toCharArray()) {
            // '*' and '#' have their own buttons; any other non-digit, such as '+', gives an index
            // outside 0..9 and throws ArrayIndexOutOfBoundsException.
            main.findViewById(c == '*' ? R.id.imbKeyStar : c == '#' ? R.id.imbKeyPound : keys[c - '0']).performClick();
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Ends the call on screen as the user does, and waits for the keypad to come back. */
    private void endCall() {
        main.findViewById(R.id.btnInEndCall).performClick();
        // The status is read from InCallDialerFragment's static callStatus view.
        assertEquals("Call ended", InCallDialerFragment.callStatus.getText().toString());
        // The keypad is expected back within 2100 ms of looper time after the call ends, which is
        // why every test waits that long before checking the page.
        idle(2100);
        assertTrue(current() instanceof KeypadFragment);
    }

    private List<RecentCallsInfo> recents() throws Exception {
        // Reads every recent-call row straight from the database, in the order the DAO returns
        // them.
        return main.ormHelper.getRecentDataDao().queryForAll();
    }

    @Test
    public void keypadFormatsDeletesAndNamesAKnownNumber() throws Exception {
        EditText field = (EditText) main.findViewById(R.id.edtKeyInput);
        type("*#");
        // '*' is accepted as the first character, then '#' is dropped because it would be the
        // second.
        assertEquals("* and # only as the first character", "*", field.getText().toString());
        // Delete clears the '*', so the ten digits start from an empty field.
        main.findViewById(R.id.imbKeyDel).performClick();
        type("6135550123");
        assertEquals("(613) 555-0123", field.getText().toString());
        assertEquals("Bob Stone", text(R.id.txtContactInfo));
        // Counts CloseGuard errors, raised for resources never closed, whose creation stack passes
        // through searchContacts; the lookup that runs on each key press must leave none.
        assertEquals("each contact lookup closes its cursor", 0, ShadowCloseGuard.getErrors().stream()
                .filter(open -> Arrays.stream(open.getStackTrace()).anyMatch(at -> at.getMethodName().equals("searchContacts"))).count());
        // A long press on 0 adds nothing to a field that already holds digits.
        main.findViewById(R.id.imbKeyZero).performLongClick();
        assertEquals("(613) 555-0123", field.getText().toString());
        main.findViewById(R.id.imbKeyDel).performClick();
        assertEquals("(613) 555-012", field.getText().toString());
        // Nine digits no longer match the contact, so the name line is cleared.
        assertEquals("", text(R.id.txtContactInfo));
        field.setText("");
        main.findViewById(R.id.imbKeyZero).performLongClick();
        // On an empty field the same long press gives "+".
        assertEquals("+", field.getText().toString());
    }

    @Test
    public void callLogsOutgoingDialsSipUriAndEmptyFieldRedials() throws Exception {
        AppHost.runStartedServices();
        type("6135550123");
        main.findViewById(R.id.btnKeyPhone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof InCallDialerFragment);
        // The "Dialing" toast is the content of the last popup window MainActivity keeps in
        // all_pop_windows.
        assertEquals("Dialing", ((TextView) main.all_pop_windows.get(main.all_pop_windows.size() - 1)
                .getContentView().findViewById(R.id.toast_msg)).getText().toString());
        assertEquals("sip:6135550123" + DOMAIN, sdk.getLastCalledUri());
        assertEquals("Bob Stone", text(R.id.txtInCallName));
        RecentCallsInfo row = recents().get(0);
        assertEquals("Outgoing", row.recentCallType);
        assertEquals("Bob Stone", row.recentName);
        endCall();

        // Pressing call with an empty field refills the last dialled number, formatted, without
        // dialling; only the second press dials, which makes the second recent row.
        main.findViewById(R.id.btnKeyPhone).performClick();
        assertEquals("(613) 555-0123", text(R.id.edtKeyInput));
        main.findViewById(R.id.btnKeyPhone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, recents().size());
        assertTrue(current() instanceof InCallDialerFragment);
        endCall();

        // "+" by a long press on 0 becomes the international prefix.
        main.findViewById(R.id.imbKeyZero).performLongClick();
        type("442071234567");
        main.findViewById(R.id.btnKeyPhone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The leading "+" is sent as 011, so "+442071234567" is dialled as 011442071234567.
        assertEquals("sip:011442071234567" + DOMAIN, sdk.getLastCalledUri());
    }

    @Test
    public void voicemailFromDrawerTitleBarAndStar98() throws Exception {
        AppHost.runStartedServices();
        ListView rows = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // Row 4 is clicked with a view made fresh by the adapter, since that row may not be laid
        // out as a child yet; the next line checks that row 4 is the Voicemail label.
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
        assertEquals(main.getString(R.string.menuVoicemail), rows.getItemAtPosition(4));
        idle(400);
        assertEquals("sip:*98" + DOMAIN, sdk.getLastCalledUri());
        endCall();
        int before = recents().size();

        assertTrue(MainActivity.window_menu_voicemail.isShown());
        // The title-bar voicemail button must both dial and log a row: recents grows by one.
        MainActivity.window_menu_voicemail.performClick();
        idle(400);
        assertEquals(before + 1, recents().size());
        assertTrue(current() instanceof InCallDialerFragment);
        endCall();

        type("*98");
        main.findViewById(R.id.btnKeyPhone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sip:*98" + DOMAIN, sdk.getLastCalledUri());
        // Typing *98 logs its row with the number "VOICEMAIL"; with the DAO's order it is the row
        // right after the title-bar call.
        assertEquals("VOICEMAIL", recents().get(before + 1).recentNumber);
    }

    @Test
    public void inCallStatusFollowsTheSdkAndControlsAct() throws Exception {
        AppHost.runStartedServices();
        type("6135550123");
        main.findViewById(R.id.btnKeyPhone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The session id the app opened is taken from SipManager and passed back to the callbacks
        // below, as the SDK would.
        long id = sip.session.getSessionId();
        assertTrue(sdk.hasSession(id));
        assertEquals(main.getString(R.string.incallStatusDialing), text(R.id.txtInCallStatus));
        // A 180 Ringing reply leaves the status at Dialing; only the answer changes it.
        sip.onInviteRinging(id, "Ringing", 180);
        assertEquals(main.getString(R.string.incallStatusDialing), text(R.id.txtInCallStatus));
        sip.onInviteAnswered(id, "", "", "", "", "PCMU", "", true, false);
        assertEquals(main.getString(R.string.incallStatusConnected), text(R.id.txtInCallStatus));
        idle(2100);
        // The call timer counts from the answer: 2100 ms of looper time reads 00:02.
        assertEquals("00:02", text(R.id.txtInCallTimer));

        main.findViewById(R.id.imbInMuteToggle).performClick();
        assertTrue(sdk.isMuted(id));
        // While muted, the toggle's label offers unmute.
        assertEquals(main.getString(R.string.incallUnMute), text(R.id.txtInMuteToggle));
        main.findViewById(R.id.imbInMuteToggle).performClick();
        assertFalse(sdk.isMuted(id));

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        main.findViewById(R.id.imbInSpeakToggle).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        main.findViewById(R.id.imbInKeyToggle).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tblInCallKeyboard).getVisibility());
        main.findViewById(R.id.imbInCallSeven).performClick();
        // DTMF codes: a digit is sent as itself, '*' as 10 and '#' as 11; the pad echoes the keys
        // as "7*#".
        assertEquals(7, sdk.getLastDtmf(id));
        main.findViewById(R.id.imbInCallStar).performClick();
        assertEquals(10, sdk.getLastDtmf(id));
        main.findViewById(R.id.imbInCallPound).performClick();
        assertEquals(11, sdk.getLastDtmf(id));
        assertEquals("7*#", text(R.id.txtInCallNum));

        endCall();
        assertFalse("End hangs up", sdk.hasSession(id));
    }

    @Test
    public void farEndHangUpOrFailureEndsTheCall() throws Exception {
        AppHost.runStartedServices();
        type("6135550123");
        main.findViewById(R.id.btnKeyPhone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long id = sip.session.getSessionId();
        sip.onInviteAnswered(id, "", "", "", "", "PCMU", "", true, false);
        // A far-end hang-up must close the SDK session without the user pressing End.
        sip.onInviteClosed(id);
        assertFalse(sdk.hasSession(id));
        idle(2100);
        assertTrue(current() instanceof KeypadFragment);

        type("6135550123");
        main.findViewById(R.id.btnKeyPhone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A failure such as 486 Busy Here shows "Call ended" and returns to the keypad after the
        // same 2100 ms delay.
        sip.onInviteFailure(sip.session.getSessionId(), "Busy Here", 486);
        assertEquals("Call ended", text(R.id.txtInCallStatus));
        idle(2100);
        assertTrue(current() instanceof KeypadFragment);
    }

    @Test
    public void incomingCallRingsAnswersAndRejectsASecondInvite() throws Exception {
        AppHost.runStartedServices();
        long id = sdk.acceptIncoming();
        // The display name "Bob" is passed, but the screen shows "Bob Stone", the name of the
        // contact matching the number.
        sip.onInviteIncoming(id, "Bob", "sip:6135550123" + DOMAIN, "", "sip:sip42" + DOMAIN, "PCMU", "", true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof InCallDialerFragment);
        assertEquals("Bob Stone", text(R.id.txtInCallName));
        assertEquals(main.getString(R.string.incallStatusRinging), text(R.id.txtInCallStatus));
        // The row is written as Missed when the phone starts ringing, and the badge counts it
        // right away.
        assertEquals("Missed", recents().get(0).recentCallType);
        assertEquals("1", badge());

        long second = sdk.acceptIncoming();
        sip.onInviteIncoming(second, "", "sip:4165550177" + DOMAIN, "", "", "PCMU", "", true, false);
        // While the first call rings, the second is rejected with 486 and gets no recent row, so
        // the count stays at 1.
        assertFalse("a second INVITE while busy is rejected", sdk.hasSession(second));
        assertEquals(486, sdk.getLastRejectCode());
        assertEquals(1, recents().size());

        main.findViewById(R.id.btnInAnswerCall).performClick();
        // Answering rewrites the same row as Incoming and hides the answer button.
        assertEquals("Incoming", recents().get(0).recentCallType);
        assertEquals(View.GONE, main.findViewById(R.id.btnInAnswerCall).getVisibility());
        sip.onInviteConnected(id);
        assertEquals(main.getString(R.string.incallStatusConnected), text(R.id.txtInCallStatus));
        // The badge clears once the call connects.
        assertEquals("", badge());
        endCall();
        assertFalse("End hangs up the answered call", sdk.hasSession(id));
    }

    @Test
    public void declineRejectsWithBusyAndKeepsTheMissedRow() throws Exception {
        AppHost.runStartedServices();
        long id = sdk.acceptIncoming();
        sip.onInviteIncoming(id, "", "sip:4165550177" + DOMAIN, "", "", "PCMU", "", true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown number with no display name is shown in dashed form, not the keypad's
        // bracketed form.
        assertEquals("416-555-0177", text(R.id.txtInCallName));
        // On an incoming call the end button reads DECLINE, and pressing it rejects with 486 while
        // the row stays Missed.
        assertEquals("DECLINE", text(R.id.btnInEndCall));
        endCall();
        assertFalse(sdk.hasSession(id));
        assertEquals(486, sdk.getLastRejectCode());
        assertEquals("Missed", recents().get(0).recentCallType);

        // The drawer's Recent row, drawn at login with no missed call, shows the count when the menu button opens it.
        MainActivity.window_menu.performClick();
        idle(0);
        ListView rows = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // getChildAt counts visible children, so subtracting getFirstVisiblePosition turns adapter
        // position 1 into the right child.
        TextView count = (TextView) rows.getChildAt(1 - rows.getFirstVisiblePosition()).findViewById(R.id.txtItemCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void incomingCallInTheBackgroundOpensOneCallScreen() throws Exception {
        AppHost.runStartedServices();
        controller.pause();
        int screens = main.getSupportFragmentManager().getBackStackEntryCount();
        // With the activity paused, the incoming call is expected to start MainActivity with
        // incomingCall=true rather than change the page straight away.
        sip.onInviteIncoming(sdk.acceptIncoming(), "", "sip:4165550177" + DOMAIN, "", "", "PCMU", "", true, false);
        Intent call = AppHost.nextStarted(MainActivity.class);
        assertTrue(call.getBooleanExtra("incomingCall", false));
        controller.newIntent(call).resume();
        idle(0);
        assertTrue(current() instanceof InCallDialerFragment);
        // Delivering that intent and resuming must push exactly one call screen on top of the back
        // stack.
        assertEquals(screens + 1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void callConnectsWithTheKeepAliveServiceDownAndTheNextCallRingsAfterARingtoneThatPlayedOut() throws Exception {
        AppHost.runStartedServices();
        // The keep-alive service is destroyed before the call, and the call must still connect.
        KeepAliveService.instance().onDestroy();
        // The default ringtone is given a 1000 ms length, so it plays to its end within the 1500
        // ms wait below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // Records each MediaPlayer the app creates; the last one is the second call's ringtone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        long id = sdk.acceptIncoming();
        sip.onInviteIncoming(id, "", "sip:4165550177" + DOMAIN, "", "", "PCMU", "", true, false);
        idle(1500);
        main.findViewById(R.id.btnInAnswerCall).performClick();
        sip.onInviteConnected(id);
        assertEquals(main.getString(R.string.incallStatusConnected), text(R.id.txtInCallStatus));
        endCall();

        sip.onInviteIncoming(sdk.acceptIncoming(), "", "sip:4165550177" + DOMAIN, "", "", "PCMU", "", true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the second call rings", created[0] != null && created[0].isPlaying());
    }

    /** The missed-call count the drawer's Recent row shows, or "" when it is hidden. */
    private String badge() {
        ListView rows = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // A fresh row from the adapter reflects the current count, even while the drawer's
        // laid-out row still shows what it drew at login.
        TextView count = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.txtItemCount);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    @Test
    public void keypadShowsTheActiveNumberAndItsPicker() throws Exception {
        // The first of the user's numbers is expected to be the active one after login.
        AppHost.runStartedServices();
        assertEquals("(416) 555-0100", text(R.id.txtDIDInUse));
        // the user's second number is made the active one: the picker lists both, checks the active one,
        // and saves the number tapped
        VoipUserInfo saved = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, MainActivity.prefs);
        VoipUserInfo.Voip.User user = saved.voip.users[0];
        user.activeDid = user.dids[1].didid;
        GsonWrapper.saveObjectToPrefs(saved, MainActivity.prefs);
        // Opening the keypad page again reloads it from the changed user info saved in prefs.
        AppHost.openPage(main, R.string.menuKeypad);
        main.findViewById(R.id.imbKeySelectDID).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.keypadDIDDialogTitle), ((TextView) picker.findViewById(R.id.alertTitle)).getText().toString());
        ListView numbers = picker.getListView();
        // Idling lets the dialog's list lay out its children before they are read.
        idle(0);
        assertEquals(2, numbers.getCount());
        assertEquals("(416) 555-0100", ((TextView) numbers.getChildAt(0).findViewById(R.id.txtSViewItem)).getText().toString());
        assertEquals("QUEBEC CITY", ((TextView) numbers.getChildAt(1).findViewById(R.id.txtSViewDesc)).getText().toString());
        // Only the active number's radio button is checked: here the second.
        assertFalse(((RadioButton) numbers.getChildAt(0).findViewById(R.id.rdoSViewItem)).isChecked());
        assertTrue(((RadioButton) numbers.getChildAt(1).findViewById(R.id.rdoSViewItem)).isChecked());
        numbers.getChildAt(0).performClick();
        // Tapping a row saves that number's didid as activeDid in the user info in prefs.
        assertEquals(user.dids[0].didid, GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, MainActivity.prefs).voip.users[0].activeDid);
    }

    @Test
    public void dialWithoutANetworkShowsTheNoConnectionDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the dial check sees as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        type("6135550123");
        main.findViewById(R.id.btnKeyPhone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.miscNoConnDesc), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(current() instanceof KeypadFragment);
        // The keypad stays on screen and no recent row is written when the call is refused for
        // lack of a network.
        assertTrue(recents().isEmpty());
    }
}
