/*
 * Robolectric tests for the two Settings rows that call the backend: the push checkbox at row 9
 * and the send-report button at row 10, reached through SettingsTest's row, tap and message
 * helpers. Each test logs in, runs the started services, reads the stored VoipUserInfo and opens
 * Settings. The user's device id and customer id are the keys for querying the backend stub. Rows
 * are checked both as shown and as freshly drawn by redrawn(), so their state must be kept behind
 * the adapter and not only in the visible views.
 */
package com.calravo.mobile.activity.fragments.settings;

import static com.calravo.mobile.activity.fragments.settings.SettingsTest.message;
import static com.calravo.mobile.activity.fragments.settings.SettingsTest.row;
import static com.calravo.mobile.activity.fragments.settings.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.login.LoginActivity;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.LogText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Settings rows that reach the backend: the push flag and the logs report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsServerTest {

    private MainActivity main;
    private VoipUserInfo user;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        AppHost.runStartedServices();
        // userdeviceid and customerid from this record are what the backend stub is queried by.
        user = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class, MainActivity.prefs);
        AppHost.openPage(main, R.string.menuSettings);
    }

    @Test
    public void pushBoxAsksBeforeOffAndTheServerGetsTheChoice() throws Exception {
        // Unchecking asks first. Cancelling leaves the box checked and the server's flag TRUE, and
        // a freshly drawn row shows the same.
        tap(pushBox());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SettingsFragment.SettingsDialogMsgs.PUSH_DISABLE.toString(), message(ask));
        tap(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(pushBox().isChecked());
        assertEquals(Boolean.TRUE, AppHost.backend.pushEnabled(user.userdeviceid));
        CheckBox redrawnBox = (CheckBox) redrawn(9).findViewById(R.id.checkSViewItem);
        assertEquals(View.VISIBLE, redrawnBox.getVisibility());
        assertTrue(redrawnBox.isChecked());

        tap(pushBox());
        // Confirming hides the box and shows the row's progress view while the request runs. When
        // the box returns, the server holds FALSE and the box is unchecked.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(View.GONE, pushBox().getVisibility());
        assertEquals(View.VISIBLE, row(main, 9).findViewById(R.id.progressSViewItem).getVisibility());
        AppHost.waitFor(() -> pushBox().getVisibility() == View.VISIBLE);
        assertEquals(Boolean.FALSE, AppHost.backend.pushEnabled(user.userdeviceid));
        assertFalse(pushBox().isChecked());
        // the choice is kept: Settings opened again shows it
        AppHost.openPage(main, R.string.menuKeypad);
        AppHost.openPage(main, R.string.menuSettings);
        assertFalse(pushBox().isChecked());

        // Checking the box again asks nothing and sends TRUE to the server.
        tap(pushBox());
        AppHost.waitFor(() -> pushBox().getVisibility() == View.VISIBLE);
        assertEquals(Boolean.TRUE, AppHost.backend.pushEnabled(user.userdeviceid));
    }

    @Test
    public void logsReportSendsTheLogAndItsResultClosesWithOk() throws Exception {
        LogText.appendLog("logs report marker");
        File log = new File("sdcard/yappLogFile.txt");
        // The wait ends only once the log file on disk contains the marker.
        AppHost.waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("logs report marker"));
        tap(sendButton());
        // Cancelling the send leaves the button's label unchanged and the button clickable, on a
        // freshly drawn row too.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        TextView redrawnSend = (TextView) redrawn(10).findViewById(R.id.btnSViewSendReport);
        assertEquals(main.getString(R.string.send_report), redrawnSend.getText().toString());
        assertTrue(redrawnSend.isClickable());

        tap(sendButton());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SettingsFragment.SettingsDialogMsgs.LOG_SEND.toString(), message(confirm));
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // While the report is sent, the button reads the sending label; it goes back to its label
        // when the request ends.
        assertEquals(main.getString(R.string.SendingReport), sendButton().getText().toString());

        AppHost.waitFor(() -> main.getString(R.string.send_report).equals(sendButton().getText().toString()));
        // The server receives the log's lines each followed by "<br/>".
        assertTrue(AppHost.backend.lastAppLog(Integer.parseInt(user.customerid)).contains("logs report marker<br/>"));
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.sendLogSuccess), message(result));
        TextView ok = result.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals(main.getString(android.R.string.ok), ok.getText().toString());
        tap(ok);
        assertFalse(result.isShowing());
        // After a successful send and OK, the log file is gone and the dialog is closed.
        assertFalse(log.exists());

        // With no log left, a new send ends in the LOG_EMPTY message.
        tap(sendButton());
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        AppHost.waitFor(() -> message((AlertDialog) ShadowDialog.getLatestDialog())
                .equals(SettingsFragment.SettingsDialogMsgs.LOG_EMPTY.toString()));
    }

    @Test
    public void logsRefusedByTheServerAreKeptAndTheFailureShown() throws Exception {
        // the app logs in again (as at a launch): the server drops the token this Settings page holds
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.waitFor(again::isFinishing);
        LogText.appendLog("refused report marker");
        File log = new File("sdcard/yappLogFile.txt");
        AppHost.waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("refused report marker"));
        tap(sendButton());
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        AppHost.waitFor(() -> main.getString(R.string.send_report).equals(sendButton().getText().toString()));
        assertEquals(main.getString(R.string.sendLogFailed), message((AlertDialog) ShadowDialog.getLatestDialog()));
        // When the server refuses the report, the log file is kept and the failure message is
        // shown.
        assertTrue(log.exists());
    }

    /** The row as the list draws it anew, as when it scrolls back into view. */
    private View redrawn(int position) {
        // A null convertView makes the adapter draw the row anew from its data, not from the view
        // on screen.
        ListView list = (ListView) AppHost.page(main).getView().findViewById(R.id.lstSettingView);
        return list.getAdapter().getView(position, null, list);
    }

    private CheckBox pushBox() {
        return (CheckBox) row(main, 9).findViewById(R.id.checkSViewItem);
    }

    private TextView sendButton() {
        return (TextView) row(main, 10).findViewById(R.id.btnSViewSendReport);
    }
}
