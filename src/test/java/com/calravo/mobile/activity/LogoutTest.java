/*
 * Checks that logging out from the drawer ends the session on the backend and clears the saved
 * login. The test logs in a postpaid account and runs the services that login started. It reads
 * the device id from the stored VoipUserInfo and confirms the backend holds a session for it. It
 * then clicks the last drawer row, confirms the dialog, and waits for the backend to drop that
 * session. Finally it checks that MainActivity finishes, that LoginActivity is started next, and
 * that PhoneState and the token in preferences are cleared.
 */
package com.calravo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.login.LoginActivity;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.PhoneState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    @Test
    public void logoutFromDrawerEndsSessionOnServer() throws Exception {
        MainActivity main = AppHost.login(AppHost.POSTPAID, AppHost.PASSWORD);
        AppHost.runStartedServices();
        SharedPreferences prefs = main.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        // The device id comes from the same preferences file the app writes. It is kept so the
        // before and after checks ask the backend about the same device.
        int device = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs).userdeviceid;
        assertTrue(AppHost.backend.signedIn(device));

        main.mDrawerLayout.openDrawer(GravityCompat.START, false);
        ListView rows = (ListView) main.findViewById(R.id.lstLeftDrawer);
        // Logout is expected to be the final row. The label assertion on the next line guards this
        // index, so a reordered drawer fails there instead of clicking some other row.
        int logout = rows.getCount() - 1;
        assertEquals(main.getString(R.string.menuLogout), rows.getItemAtPosition(logout));
        rows.performItemClick(rows.getChildAt(logout), logout, logout);
        // Idling the main looper runs the work the click posted, so the confirmation dialog exists
        // before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.logout_msg), AppHost.dialogText(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The backend side of logout can finish after the click returns, so the test waits for the
        // session to end rather than checking once.
        AppHost.waitFor(() -> !AppHost.backend.signedIn(device));
        assertTrue(main.isFinishing());
        assertNotNull(AppHost.nextStarted(LoginActivity.class));
        assertFalse(GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs).isLoggedIn());
        // The token is expected to be the empty string, not null, so a VoipUserInfo object is
        // still stored after logout.
        assertEquals("", GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs).token);
    }
}
