/*
 * Robolectric tests for LoginActivity against AppHost's backend: what the launch screen shows,
 * what a missing or wrong password does, what a good login stores, and how a saved session is
 * reused or dropped at the next launch. Results are read back from the app's private preferences
 * file through GsonWrapper as VoipUserInfo and PhoneState.
 */
package com.calravo.mobile.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calravo.mobile.KeepAliveService;
import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.PhoneState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    private static SharedPreferences prefs() {
        // Opens the preferences file the tests read VoipUserInfo and PhoneState from, so logins
        // can be checked without going through MainActivity.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
    }

    private static VoipUserInfo saved() {
        return GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, prefs());
    }

    @Test
    public void opensAsLaunchedWithFieldsAndButtons() {
        // Built with the launcher intent, so the screen is checked as it opens from the home
        // screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.edtLogUser));
        assertNotNull((EditText) activity.findViewById(R.id.edtLogPassword));
        for (int id : new int[] {R.id.btnLogin, R.id.btnSignUp, R.id.btnForgotPass}) {
            Button button = (Button) activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysWithDialog() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtLogUser)).setText(AppHost.PREPAID);
        // Only the user name is filled in, so the click gives the empty-fields dialog.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.loginEmptyFieldsDesc), AppHost.dialogText(android.R.id.message));

        ((EditText) login.findViewById(R.id.edtLogPassword)).setText("wrong-Passw0rd");
        login.findViewById(R.id.btnLogin).performClick();
        // The wrong password's reply comes later, so the test waits for the dialog title;
        // afterwards the activity must stay open and must not have started MainActivity.
        AppHost.waitFor(() -> login.getString(R.string.login401Title).equals(AppHost.dialogText(R.id.alertTitle)));
        assertEquals("Invalid email or password", AppHost.dialogText(android.R.id.message));
        assertFalse(login.isFinishing());
        assertEquals(null, AppHost.nextStarted(MainActivity.class));
    }

    @Test
    public void goodPasswordOpensMain() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        // The first service started after login is KeepAliveService; runStartedServices runs it
        // before the main screen and the saved state are checked.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
        AppHost.runStartedServices();
        assertNotNull(main.findViewById(R.id.edtKeyInput));
        VoipUserInfo info = saved();
        assertEquals(AppHost.PREPAID, info.voip.oneBill.username);
        assertTrue(info.voip.oneBill.isLoggedIn);
        // A good login saves a non-empty token, the SIP user name from the backend and a logged-in
        // PhoneState, and the backend records this device as signed in.
        assertFalse(info.token.isEmpty());
        assertEquals("sip42", info.voip.users[0].sipUsername);
        assertTrue(GsonWrapper.retrieveObjectFromPrefs(PhoneState.class, prefs()).isLoggedIn());
        assertTrue(AppHost.backend.signedIn(info.userdeviceid));
    }

    @Test
    public void savedSessionLogsInAgainAtLaunch() throws Exception {
        AppHost.login(AppHost.POSTPAID, AppHost.PASSWORD);
        String firstToken = saved().token;

        // A new LoginActivity with a saved login finishes by itself and opens MainActivity; the
        // stored token changes, so it logged in again rather than reusing the old token.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.waitFor(login::isFinishing);
        assertNotNull(AppHost.nextStarted(MainActivity.class));
        assertNotEquals(firstToken, saved().token);
        assertEquals(AppHost.POSTPAID, saved().voip.oneBill.username);
    }

    @Test
    public void noTokenWithoutRememberMeClearsSavedPassword() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) first.findViewById(R.id.remember_me)).performClick();
        AppHost.login(AppHost.POSTPAID, AppHost.PASSWORD);
        VoipUserInfo info = saved();
        info.token = "";
        GsonWrapper.saveObjectToPrefs(info, prefs());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(((CheckBox) login.findViewById(R.id.remember_me)).isChecked());
        assertEquals("", ((EditText) login.findViewById(R.id.edtLogPassword)).getText().toString());
        assertEquals(AppHost.POSTPAID, ((EditText) login.findViewById(R.id.edtLogUser)).getText().toString());
        assertEquals("", saved().voip.oneBill.password);
        assertFalse(login.isFinishing());
    }
}
