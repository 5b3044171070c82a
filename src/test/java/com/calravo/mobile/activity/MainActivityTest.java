/*
 * Drives MainActivity after a prepaid login, entirely through its views and key handlers. The
 * tests cover SIP registration and its status displays, opening each drawer page and returning
 * with Back, the menu and title-bar back buttons, and the volume keys. Each test gets a fresh
 * login from setUp. Most steps are followed by idling the main looper, so posted work runs before
 * the next assertion. Pages are identified by the fragment tagged "CURRENT_FRAGMENT", and the
 * drawer's slide is advanced by hand through settle.
 */
package com.calravo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mobile.activity.fragments.ContactsListFragment;
import com.calravo.mobile.activity.fragments.FAQSupportFragment;
import com.calravo.mobile.activity.fragments.FavouritesFragment;
import com.calravo.mobile.activity.fragments.InAppPurchasingFragment;
import com.calravo.mobile.activity.fragments.InCallDialerFragment;
import com.calravo.mobile.activity.fragments.KeypadFragment;
import com.calravo.mobile.activity.fragments.RecentFragment;
import com.calravo.mobile.activity.fragments.balance.BalanceSectionFragment;
import com.calravo.mobile.activity.fragments.settings.RecentCallsFragment;
import com.calravo.mobile.activity.fragments.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Registration and its status displays, the drawer, the title-bar buttons, Back and the volume keys. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
    }

    /**
     * The page on screen is whichever fragment currently holds this tag, so each switch is checked
     * through the tag rather than through a kept reference.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    /** Lets the drawer's slide run to its end (the host draws no frames, which would drive it). */
    private void settle() {
        // The loop runs ten steps of 50 ms, 500 ms in all. After each step computeScroll advances
        // the drawer's scroller, so the drawer reaches fully open or fully closed.
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.mDrawerLayout.computeScroll();
        }
    }

    /**
     * The text is read from the standard android.R.id.message view inside the dialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void registrationShowsConnectedOnPopupKeypadAndNotification() throws Exception {
        // Dialling before the SIP job has registered: the "not registered" dialog.
        main.findViewById(R.id.imbKeyFive).performClick();
        // Key five and then the call button are pressed before the services have run, so no
        // registration has happened yet.
        main.findViewById(R.id.btnKeyPhone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.miscNoLogDesc), message(dialog));
        assertTrue(current() instanceof KeypadFragment);

        // Running the started services performs the registration that the remaining assertions
        // observe.
        AppHost.runStartedServices();

        assertFalse("registering closes the dialog", dialog.isShowing());
        // The newest popup window is the last entry in all_pop_windows, and that is the one
        // expected to say "Connected".
        TextView popup = (TextView) main.all_pop_windows.get(main.all_pop_windows.size() - 1)
                .getContentView().findViewById(R.id.toast_msg);
        assertEquals("Connected", popup.getText().toString());
        // The status text carries a trailing space after the connected string.
        assertEquals(main.getString(R.string.notifyConnected) + " ", ((TextView) main.findViewById(R.id.txtNetQual)).getText().toString());
        assertEquals(R.drawable.greencircle, shadowOf(((android.widget.ImageView) main.findViewById(R.id.imgNetQual)).getDrawable()).getCreatedFromResId());
        // The ongoing notification is looked up by the id 100 that the app posts it under.
        Notification ongoing = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals(R.drawable.green_notification, ongoing.getSmallIcon().getResId());
        assertTrue(((SipManager) main.getApplication()).getPortSIPSDK().getAudioCodecs().contains(0));
    }

    @Test
    public void drawerRowsOpenTheirPagesAndBackReturnsToKeypad() throws Exception {
        AppHost.runStartedServices();
        ListView rows = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // Each entry pairs a drawer label with the fragment that row should show. Voicemail shows
        // the in-call dialer, and the SMS row leaves the keypad in place.
        Object[][] pages = {
            {R.string.menuKeypad, KeypadFragment.class}, {R.string.menuRecent, RecentFragment.class},
            {R.string.menuContacts, ContactsListFragment.class}, {R.string.menuFavourites, FavouritesFragment.class},
            {R.string.menuVoicemail, InCallDialerFragment.class}, {R.string.menuBalance, BalanceSectionFragment.class},
            {R.string.menuInAppPurchase, InAppPurchasingFragment.class}, {R.string.menuSettings, SettingsFragment.class},
            {R.string.menuFAQ, FAQSupportFragment.class}, {R.string.menuSMS, KeypadFragment.class},
        };
        // The extra row is logout, which is tested separately after the loop.
        assertEquals(pages.length + 1, rows.getCount());
        for (Object[] page : pages) {
            MainActivity.window_menu.performClick();
            settle();
            assertTrue(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
            int pos = positionOf(rows, main.getString((Integer) page[0]));
            // The row view is built through the adapter, so a position that is not currently laid
            // out can still be clicked.
            rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, pos);
            settle();
            assertFalse(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
            assertEquals(page[1], current().getClass());
            // Back is ignored during a call, so the call is ended and the looper is idled for
            // three seconds until the keypad returns.
            if (current() instanceof InCallDialerFragment) {
                main.onBackPressed();
                assertTrue("Back is ignored in a call", current() instanceof InCallDialerFragment);
                main.findViewById(R.id.btnInEndCall).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            } else if (!(current() instanceof KeypadFragment)) {
                main.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(current() instanceof KeypadFragment);
        }
        // The latest dialog after the loop is the one left by the final row, SMS.
        assertEquals(main.getString(R.string.messageCSDesc), message(ShadowDialog.getLatestDialog()));
        int logout = positionOf(rows, main.getString(R.string.menuLogout));
        // Logout is opened only to check its dialog. The dialog is dismissed without confirming,
        // so the session survives for the steps that follow.
        rows.performItemClick(rows.getAdapter().getView(logout, null, rows), logout, logout);
        assertEquals(main.getString(R.string.logout_msg), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // The menu button closes an open drawer again, and Back closes it too.
        MainActivity.window_menu.performClick();
        settle();
        MainActivity.window_menu.performClick();
        settle();
        assertFalse(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        MainActivity.window_menu.performClick();
        settle();
        main.onBackPressed();
        settle();
        assertFalse(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open only closes the drawer and does not finish the activity.
        assertFalse(main.isFinishing());

        // A settings sub-page shows the title-bar back button, which returns to Settings.
        int settings = positionOf(rows, main.getString(R.string.menuSettings));
        rows.performItemClick(rows.getAdapter().getView(settings, null, rows), settings, settings);
        // Idling for 400 ms lets the Settings page finish switching in before its list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView settingRows = (ListView) main.findViewById(R.id.lstSettingView);
        // Settings row 1 leads to RecentCallsFragment, which shows the static window_back button.
        settingRows.getAdapter().getView(1, null, settingRows).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof RecentCallsFragment);
        assertTrue(MainActivity.window_back.isShown());
        MainActivity.window_back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof SettingsFragment);

        // Back on the keypad leaves the app.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void volumeKeysAdjustTheCallStream() {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 3 leaves room to step both up and down. Two presses of up give before + 2,
        // and one press of down then gives before + 1.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        int before = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // A true return means MainActivity consumed the key itself.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(before + 2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    /**
     * Matches labels by exact string in a linear scan. A missing label throws an AssertionError,
     * so the test fails with the label named.
     */
    private static int positionOf(ListView rows, String label) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(rows.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }
}
