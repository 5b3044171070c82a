/*
 * Robolectric tests for the sign-up flow in CreateAccountActivity, started from LoginActivity's
 * Sign up button and run against AppHost's backend, which reports which numbers are held, who owns
 * them and the last code sent to each email. openSignUp must run first: it sets the signUp and
 * signUpController fields that the other helpers use and waits for the country list. Numbers are
 * reached by picking country, province and city in turn, after which the number spinner fills. The
 * tests then go through the number step, the e911 step, the form and the code step, checking what
 * the backend held or released at each.
 */
package com.calravo.mobile.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    /**
     * Kept so a test can recreate the activity as on a rotation; signUp must be reassigned from it
     * afterwards.
     */
    private ActivityController<CreateAccountActivity> signUpController;
    private CreateAccountActivity signUp;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    /** From LoginActivity's Sign up button to the number step with the countries loaded. */
    private void openSignUp() throws Exception {
        // The sign-up screen is reached from a real button tap; the intent the login screen
        // started is replayed into a new CreateAccountActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSignUp).performClick();
        Intent intent = AppHost.nextStarted(CreateAccountActivity.class);
        signUpController = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup();
        signUp = signUpController.get();
        Spinner countries = (Spinner) signUp.findViewById(R.id.spnCASDCountry);
        // A count above 1 means the list holds more than its first entry, so the countries have
        // loaded.
        AppHost.waitFor(() -> countries.getCount() > 1);
    }

    /** Picks the row with this text, as a user does (the spinner tells its listener once, on layout, as on a phone). */
    private void pick(int spinner, String text) {
        Spinner view = (Spinner) signUp.findViewById(spinner);
        // Real spinner selection is switched on only while picking, so setSelection reaches the
        // listener on layout; finally clears it even if a pick throws, so other code runs with the
        // default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Every matching row is selected; with no match nothing is selected and no error is
            // raised, so a misspelt name only shows up in a later step.
            for (int i = 0; i < view.getCount(); i++) {
                if (text.equals(view.getItemAtPosition(i))) {
                    view.setSelection(i);
                }
            }
            // Idling runs the layout pass in which the spinner reports the selection.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Picks a city and returns the numbers offered for it. */
    private List<String> numbersOf(String country, String province, String city) throws Exception {
        pick(R.id.spnCASDCountry, country);
        pick(R.id.spnCASDProvince, province);
        pick(R.id.spnCASDCity, city);
        Spinner numbers = (Spinner) signUp.findViewById(R.id.spnCASDNumber);
        AppHost.waitFor(() -> numbers.getCount() > 1);
        List<String> offered = new ArrayList<String>();
        // Starts at 1 because position 0 is not one of the offered numbers; each city these tests
        // pick is expected to give 3.
        for (int i = 1; i < numbers.getCount(); i++) {
            offered.add((String) numbers.getItemAtPosition(i));
        }
        return offered;
    }

    private void type(int field, String text) {
        ((EditText) signUp.findViewById(field)).setText(text);
    }

    /**
     * Fills the form with fixed names and the given email and passwords, leaving the sign-up tap
     * to the caller.
     */
    private void fillForm(String email, String password, String confirmation) {
        type(R.id.edtCAFFirstName, "Nora");
        type(R.id.edtCAFLastName, "Park");
        type(R.id.edtCAFEmail, email);
        type(R.id.edtCAFPassword, password);
        type(R.id.edtCAFConfPassword, confirmation);
    }

    /**
     * Clicks, then idles the main looper so the posted work and any dialog are in place before the
     * next check.
     */
    private void click(int button) {
        signUp.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signUpWithChosenNumberLogsIn() throws Exception {
        String email = "new.user@example.com";
        openSignUp();
        List<String> offered = numbersOf("Canada", "Ontario", "Toronto");
        assertEquals(3, offered.size());
        // Picking the second number and continuing keeps it held while the backend lets go of the
        // other two; the wait passes only once both are released.
        pick(R.id.spnCASDNumber, offered.get(1));
        click(R.id.btnContinue);
        AppHost.waitFor(() -> !AppHost.backend.held(offered.get(0)) && !AppHost.backend.held(offered.get(2)));
        assertTrue(AppHost.backend.held(offered.get(1)));

        // the phone turns: the later steps keep what the earlier ones gathered
        signUp = signUpController.recreate().get();
        // After recreate the next step still shows the number chosen before, formatted as (416)
        // 555-0102.
        assertEquals("(416) 555-0102", ((TextView) signUp.findViewById(R.id.txtCACDUserDID)).getText().toString());
        // Continuing before the e911 box is ticked brings up the confirm dialog instead; once
        // ticked, the second continue goes through.
        click(R.id.btnCACDContinue);
        assertEquals(signUp.getString(R.string.confirm_e911), AppHost.dialogText(android.R.id.message));
        click(R.id.chxCACDE911Alert);
        click(R.id.btnCACDContinue);

        fillForm(email, "Secret123", "Secret123");
        click(R.id.btnCAFSignUp);
        // Waits for both the code the backend sent to this email and the code field of the next
        // step.
        AppHost.waitFor(() -> AppHost.backend.lastCodeFor(email) != null && signUp.findViewById(R.id.edtCACAPConfirmString) != null);

        type(R.id.edtCACAPConfirmString, AppHost.backend.lastCodeFor(email));
        click(R.id.btnCACAPConfirm);
        // The right code finishes the activity, and the backend then lists the new email as the
        // number's owner.
        AppHost.waitFor(signUp::isFinishing);
        assertEquals(email, AppHost.backend.ownerOf(offered.get(1)));

        // The login screen it started gets the email filled in and logs in by itself, finishing
        // and opening MainActivity.
        Intent back = AppHost.nextStarted(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.edtLogUser)).getText().toString());
        AppHost.waitFor(login::isFinishing);
        assertNotNull(AppHost.nextStarted(MainActivity.class));
    }

    @Test
    public void backOnNumberStepReleasesHeldNumbers() throws Exception {
        openSignUp();
        List<String> offered = numbersOf("Canada", "Ontario", "Ottawa");
        assertEquals(3, offered.size());
        // Just listing a city's numbers holds all three on the backend.
        for (String number : offered) {
            assertTrue(AppHost.backend.held(number));
        }
        // The window's back button must release every held number, finish the activity and start
        // the login screen.
        click(R.id.imbCAWindowBackBtn);
        AppHost.waitFor(() -> {
            for (String number : offered) {
                if (AppHost.backend.held(number)) {
                    return false;
                }
            }
            return true;
        });
        assertTrue(signUp.isFinishing());
        assertNotNull(AppHost.nextStarted(LoginActivity.class));
    }

    @Test
    public void formRulesAndWrongCodeKeepTheStep() throws Exception {
        String email = "second.user@example.com";
        openSignUp();
        List<String> offered = numbersOf("Canada", "Quebec", "Montreal");
        pick(R.id.spnCASDNumber, offered.get(0));
        click(R.id.btnContinue);
        click(R.id.chxCACDE911Alert);
        click(R.id.btnCACDContinue);

        int[] fields = {R.id.edtCAFFirstName, R.id.edtCAFLastName, R.id.edtCAFEmail, R.id.edtCAFPassword, R.id.edtCAFConfPassword};
        // Each row breaks one rule and expects the message at the same index: empty fields twice,
        // an email with nothing after the last dot-free part, a password without digits, one with
        // spaces around it, and a confirmation that differs.
        String[][] rules = {
            {"N", "", "", "", ""},
            {"Nora", "", email, "Secret123", "Secret123"},
            {"Nora", "Park", "second.user@example", "Secret123", "Secret123"},
            {"Nora", "Park", email, "Secretive", "Secretive"},
            {"Nora", "Park", email, " Secret1 ", " Secret1 "},
            {"Nora", "Park", email, "Secret123", "Secret124"}};
        int[] messages = {R.string.loginEmptyFieldsDesc, R.string.loginEmptyFieldsDesc, R.string.invalid_email_format, R.string.invalid_password_desc,
            R.string.invalid_password_desc, R.string.the_passwords_do_not_match};
        for (int r = 0; r < rules.length; r++) {
            for (int i = 0; i < fields.length; i++) {
                type(fields[i], rules[r][i]);
            }
            click(R.id.btnCAFSignUp);
            assertEquals(signUp.getString(messages[r]), AppHost.dialogText(android.R.id.message));
        }
        // None of these attempts may reach the backend, so no code was sent for this email.
        assertEquals(null, AppHost.backend.lastCodeFor(email));

        fillForm(email, "Secret123", "Secret123");
        click(R.id.btnCAFSignUp);
        AppHost.waitFor(() -> AppHost.backend.lastCodeFor(email) != null && signUp.findViewById(R.id.edtCACAPConfirmString) != null);
        // A wrong code, the right one with X appended, must keep the step open with an Invalid
        // code dialog titled as sign-up, leaving the number held and unowned.
        type(R.id.edtCACAPConfirmString, AppHost.backend.lastCodeFor(email) + "X");
        click(R.id.btnCACAPConfirm);
        AppHost.waitFor(() -> "Invalid code".equals(AppHost.dialogText(android.R.id.message)));
        assertEquals(signUp.getString(R.string.signUpTitle), AppHost.dialogText(R.id.alertTitle));
        assertFalse(signUp.isFinishing());
        assertEquals(null, AppHost.backend.ownerOf(offered.get(0)));
        assertTrue(AppHost.backend.held(offered.get(0)));
    }

    @Test
    public void withdrawnCityShowsNoNumbersAndReturnsToLogin() throws Exception {
        openSignUp();
        // The city is closed on the backend after the countries have loaded but before it is
        // picked, so the request for its numbers finds none.
        AppHost.backend.closeCity("Quebec City");
        pick(R.id.spnCASDCountry, "Canada");
        pick(R.id.spnCASDProvince, "Quebec");
        pick(R.id.spnCASDCity, "Quebec City");
        AppHost.waitFor(() -> signUp.getString(R.string.no_numbers_found_desc).equals(AppHost.dialogText(android.R.id.message)));
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the OK tap so the activity can finish and start the login screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signUp.isFinishing());
        assertNotNull(AppHost.nextStarted(LoginActivity.class));
    }
}
