/*
 * Robolectric tests for the recent-calls page. Calls are made through the SipManager application
 * and the keypad, or rows are written straight into the ORM DAO. The page opened from the drawer
 * is then checked for newest-first order, contact names and phone types, date separators, the
 * title-bar filters, clearing with a confirmation, swipe-to-delete, tap-to-call, and the row limit
 * chosen in Settings. The main looper is paused, so the helpers advance it with idle() to let
 * posted work and delayed steps run. setUp logs in, adds one contact and runs the started services
 * before each test.
 */
package com.calravo.mobile.activity.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.SipManager;
import com.calravo.mobile.activity.helper.RecentCallsInfo;
import com.calravo.mobile.stubs.ContactsStubProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {
    private MainActivity main;
    private SipManager sip;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        // This contact lets the tests check that a logged number shows the contact's name, number
        // and phone type instead of the bare number.
        ContactsStubProvider.addContact(main.getContentResolver(), "Bob Stone", false, "6135550123");
        AppHost.runStartedServices();
        sip = (SipManager) main.getApplication();
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void incoming(String number, boolean answer) {
        // Feeds an incoming invite the way the SIP SDK reports one, using the id acceptIncoming
        // returns. idle(0) then lets the in-call screen with its buttons appear.
        sip.onInviteIncoming(sip.getPortSIPSDK().acceptIncoming(), "", "sip:" + number + "@sip.voip-provider.example", "", "", "PCMU", "", true, false);
        idle(0);
        // A call ended without answering is the one the first test counts as missed.
        if (answer) {
            main.findViewById(R.id.btnInAnswerCall).performClick();
        }
        main.findViewById(R.id.btnInEndCall).performClick();
        // Advances 2.1 s after hang-up so whatever the app delays after ending a call has run
        // before the next step.
        idle(2100);
    }

    private void outgoing(String number) {
        ((EditText) main.findViewById(R.id.edtKeyInput)).setText(number);
        main.findViewById(R.id.btnKeyPhone).performClick();
        idle(0);
        main.findViewById(R.id.btnInEndCall).performClick();
        idle(2100);
    }

    private ListView openRecent() {
        ListView rows = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // Drawer row 1 opens the recent page; the 400 ms idle waits out the drawer's close, as
        // BalanceTest.openPage also does.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        idle(400);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof RecentFragment);
        return (ListView) main.findViewById(android.R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row of the title-bar menu (0 all, 1 incoming, 2 outgoing, 3 missed, 4 clear). */
    private void menu(int pos) {
        // The title-bar menu opens in its own window, outside the activity's view tree, so it is
        // found by searching every window the window manager holds for the list.
        MainActivity.window_menu_recent.performClick();
        ListView menu = null;
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            if (window.findViewById(R.id.lstRecentMenu) != null) {
                menu = (ListView) window.findViewById(R.id.lstRecentMenu);
            }
        }
        menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
        idle(0);
    }

    @Test
    public void listsCallsNewestFirstWithNamesAndDatesAndFilters() throws Exception {
        // The three calls are a missed incoming call from the contact, an outgoing call, and an
        // answered incoming call. The badge counter of 1 counts only the missed one.
        incoming("6135550123", false);
        outgoing("4165550123");
        incoming("5145550188", true);
        assertEquals(1, MainActivity.prefs.getInt("recentCallsCounter", 0));
        ListView list = openRecent();
        assertEquals("opening the list clears the badge", 0, MainActivity.prefs.getInt("recentCallsCounter", -1));
        assertTrue(MainActivity.window_menu_recent.isShown());
        // Newest first: the answered call is at index 0, the outgoing call at 1, and the contact's
        // missed call at 2.
        assertEquals(3, list.getCount());
        View first = list.getChildAt(0);
        // A number with no contact shows formatted in the name field, with the number field
        // hidden.
        assertEquals("514-555-0188", text(first, R.id.recentName));
        assertEquals(View.GONE, first.findViewById(R.id.recentNum).getVisibility());
        assertTrue(text(first, R.id.recentDT).matches("\\d{1,2}:\\d\\d [AP]M"));
        // The first row of a day carries that day's date separator; the contact's row on the same
        // day hides it.
        assertEquals(new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(new Date()), text(first, R.id.recentSeparator));
        View bob = list.getChildAt(2);
        assertEquals("Bob Stone", text(bob, R.id.recentName));
        assertEquals("6135550123", text(bob, R.id.recentNum));
        assertEquals(main.getString(R.string.phoneTypeMobile), text(bob, R.id.recentPhoneType));
        assertEquals(View.GONE, bob.findViewById(R.id.recentSeparator).getVisibility());
        // ShadowCloseGuard records objects dropped without being closed. Only those allocated on a
        // stack that passes through getPhotoUriFromID are counted.
        assertEquals("the photo lookup of a known caller closes its cursor", 0, ShadowCloseGuard.getErrors().stream()
                .filter(open -> Arrays.stream(open.getStackTrace()).anyMatch(at -> at.getMethodName().equals("getPhotoUriFromID"))).count());

        // only[pos] is the single name each filter must leave: incoming keeps the answered call,
        // outgoing keeps the dialled number, and missed keeps the contact. Index 0 is unused
        // because "all" is checked separately below.
        String[] only = {null, "514-555-0188", "416-555-0123", "Bob Stone"};
        for (int pos = 1; pos <= 3; pos++) {
            menu(pos);
            list = (ListView) main.findViewById(android.R.id.list);
            // The window title takes the label of the chosen menu row.
            assertEquals(main.getResources().getStringArray(R.array.recent_menu_text)[pos], MainActivity.window_title.getText().toString());
            assertEquals(1, list.getCount());
            assertEquals(only[pos], text(list.getAdapter().getView(0, null, list), R.id.recentName));
        }
        menu(0);
        assertEquals(3, ((ListView) main.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void clearingTheLogAsksFirst() throws Exception {
        outgoing("4165550123");
        openRecent();
        menu(4);
        // The confirmation shows the remove-all text. Cancelling keeps the one row, and confirming
        // empties both the DAO and the list.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.recentCallsRemoveAllDesc), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, main.ormHelper.getRecentDataDao().countOf());
        menu(4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, main.ormHelper.getRecentDataDao().countOf());
        assertEquals(0, ((ListView) main.findViewById(android.R.id.list)).getCount());
    }

    /**
     * The first x is sent as DOWN, the last as UP and any between as MOVE, all at y 20 and 10 ms
     * apart. Two equal xs make a tap.
     */
    private static void touch(View view, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 20, 0));
        }
    }

    @Test
    public void swipeLeftDeletesARowAndATapCallsBack() throws Exception {
        outgoing("4165550123");
        outgoing("6135550123");
        ListView list = openRecent();
        View row = list.getChildAt(0);
        View main0 = row.findViewById(R.id.object_mainview);
        // A leftward drag from x 400 to 100, given 200 ms to settle, must leave the row's main
        // view at left margin -320, which uncovers the delete view.
        touch(main0, 400, 300, 200, 100);
        idle(200);
        assertEquals(-320, ((RelativeLayout.LayoutParams) main0.getLayoutParams()).leftMargin);
        row.findViewById(R.id.object_deleteview).performClick();
        idle(300);
        // The newest row, 6135550123, is the one deleted, so the row dialled first is left.
        assertEquals(1, main.ormHelper.getRecentDataDao().countOf());
        list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("416-555-0123", text(list.getChildAt(0), R.id.recentName));

        // A tap on the remaining row opens the in-call dialer and calls its digits as a SIP URI.
        touch(list.getChildAt(0).findViewById(R.id.object_mainview), 100, 100);
        idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof InCallDialerFragment);
        assertEquals("sip:4165550123@sip.voip-provider.example", sip.getPortSIPSDK().getLastCalledUri());
    }

    @Test
    public void showsAtMostTheNumberSetInSettings() throws Exception {
        // 25 outgoing rows, all dated now, for 416-555-0110 through 416-555-0134; i = 24 gives 10
        // + 24 = 34, which is the newest.
        for (int i = 0; i < 25; i++) {
            main.ormHelper.getRecentDataDao().create(new RecentCallsInfo("Unknown", "416-555-01" + (10 + i), "",
                    new SimpleDateFormat("h:mm aa MMMM dd, yyyy", Locale.getDefault()).format(new Date()), "0", "Outgoing", "FREE"));
        }
        ListView list = openRecent();
        // Only 20 of the 25 rows are shown, newest first, before the limit is changed.
        assertEquals(20, list.getCount());
        assertEquals("416-555-0134", text(list.getAdapter().getView(0, null, list), R.id.recentName));

        ListView rows = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // Drawer row 7 opens Settings, whose row 1 opens the list of limits. Row 2 of that list
        // reads "30", and choosing it lets all 25 rows show.
        rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
        idle(400);
        ListView settings = (ListView) main.findViewById(R.id.lstSettingView);
        settings.getAdapter().getView(1, null, settings).performClick();
        idle(0);
        ListView limits = (ListView) main.findViewById(R.id.lstSettingView);
        View thirty = limits.getAdapter().getView(2, null, limits);
        assertEquals("30", text(thirty, R.id.txtSViewItem));
        thirty.performClick();
        assertEquals(25, openRecent().getCount());
    }
}
