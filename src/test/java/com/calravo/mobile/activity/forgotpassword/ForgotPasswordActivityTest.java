/*
 * Walks the forgot-password flow as started from LoginActivity's button. The form-opening intent
 * is captured and used to build ForgotPasswordActivity, which is then driven through the email
 * step and the PIN form. In the end, its result is delivered back to the same LoginActivity by
 * hand. The login, request and forgotController fields carry state from requestReset into
 * resetPassword. The tests cover a full reset with the PIN the backend issued, blank and unknown
 * emails, and the validation order on the PIN form.
 */
package com.calravo.mobile.activity.forgotpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    private LoginActivity login;
    private Intent request;
    private ActivityController<ForgotPasswordActivity> forgotController;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    /** From LoginActivity's Forgot password button: types the email and continues. */
    private ForgotPasswordActivity requestReset(String email) throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnForgotPass).performClick();
        // This intent both builds the forgot-password activity and later identifies the request
        // when the result is delivered back to LoginActivity.
        request = shadowOf(login).getNextStartedActivityForResult().intent;
        forgotController = Robolectric.buildActivity(ForgotPasswordActivity.class, request).setup();
        ForgotPasswordActivity forgot = forgotController.get();
        ((EditText) forgot.findViewById(R.id.edtFPEmail)).setText(email);
        forgot.findViewById(R.id.continueBtn).performClick();
        return forgot;
    }

    /** Resets the password with the mailed PIN; LoginActivity then logs in with it. */
    private void resetPassword(String email, String password) throws Exception {
        ForgotPasswordActivity asked = requestReset(email);
        // The PIN field exists only after the backend accepts the email, so the test waits for it
        // to appear before recreating.
        AppHost.waitFor(() -> asked.findViewById(R.id.edtFPPin) != null);
        // the phone turns on the PIN form: the email from the first step is still sent
        ForgotPasswordActivity forgot = forgotController.recreate().get();
        ((EditText) forgot.findViewById(R.id.edtFPPin)).setText(AppHost.backend.lastCodeFor(email));
        ((EditText) forgot.findViewById(R.id.edtFPFPassword)).setText(password);
        ((EditText) forgot.findViewById(R.id.edtFPFConfPassword)).setText(password);
        forgot.findViewById(R.id.btnFPFSubmit).performClick();
        AppHost.waitFor(forgot::isFinishing);

        // The result is handed to LoginActivity by hand, using the code and intent the finished
        // activity set.
        shadowOf(login).receiveResult(request, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        // LoginActivity fills its password field from the returned intent and then logs in with
        // it, which the next waits confirm.
        assertEquals(password, ((EditText) login.findViewById(R.id.edtLogPassword)).getText().toString());
        AppHost.waitFor(login::isFinishing);
        assertNotNull(AppHost.nextStarted(MainActivity.class));
    }

    @Test
    public void newPasswordFromMailedPinLogsIn() throws Exception {
        // The finally block restores the seed password even when the first reset fails, so other
        // tests can still log in with PASSWORD.
        try {
            resetPassword(AppHost.PREPAID, "Renewed2024");
        } finally {
            // back to the seed password for other tests, from a login screen with no saved session
            login.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE).edit().clear().commit();
            resetPassword(AppHost.PREPAID, AppHost.PASSWORD);
        }
    }

    @Test
    public void blankEmailStaysUnknownEmailShowsServerMessageThenLogin() throws Exception {
        // A blank email is sent as typed; the server's generic failure message comes back, and the
        // activity stays open.
        ForgotPasswordActivity forgot = requestReset("   ");
        AppHost.waitFor(() -> "Process can't be completed,please try later.".equals(AppHost.dialogText(android.R.id.message)));
        assertEquals(false, forgot.isFinishing());
        ((EditText) forgot.findViewById(R.id.edtFPEmail)).setText("nobody@example.com");
        // An unknown email brings the "Email not registered" dialog. Confirming it starts
        // LoginActivity and finishes this activity.
        forgot.findViewById(R.id.continueBtn).performClick();
        AppHost.waitFor(() -> "Email not registered".equals(AppHost.dialogText(android.R.id.message)));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppHost.nextStarted(LoginActivity.class));
        assertEquals(true, forgot.isFinishing());
    }

    @Test
    public void emptyPinMismatchOrWrongPinKeepTheForm() throws Exception {
        ForgotPasswordActivity forgot = requestReset(AppHost.POSTPAID);
        AppHost.waitFor(() -> forgot.findViewById(R.id.edtFPPin) != null);
        ((EditText) forgot.findViewById(R.id.edtFPFPassword)).setText("Another123");
        ((EditText) forgot.findViewById(R.id.edtFPFConfPassword)).setText("Another123");
        // The empty PIN is rejected with no server round trip, since the message is checked
        // immediately without waiting.
        forgot.findViewById(R.id.btnFPFSubmit).performClick();
        assertEquals(forgot.getString(R.string.loginEmptyFieldsDesc), AppHost.dialogText(android.R.id.message));

        ((EditText) forgot.findViewById(R.id.edtFPPin)).setText(AppHost.backend.lastCodeFor(AppHost.POSTPAID) + "9");
        ((EditText) forgot.findViewById(R.id.edtFPFConfPassword)).setText("Another124");
        forgot.findViewById(R.id.btnFPFSubmit).performClick();
        assertEquals(forgot.getString(R.string.the_passwords_do_not_match), AppHost.dialogText(android.R.id.message));

        ((EditText) forgot.findViewById(R.id.edtFPFConfPassword)).setText("Another123");
        // With matching passwords the request is sent, and the server rejects the PIN. The form
        // stays in place for another try.
        forgot.findViewById(R.id.btnFPFSubmit).performClick();
        AppHost.waitFor(() -> "Invalid or expired PIN".equals(AppHost.dialogText(android.R.id.message)));
        assertNotNull(forgot.findViewById(R.id.edtFPPin));
        assertEquals(false, forgot.isFinishing());
    }
}
