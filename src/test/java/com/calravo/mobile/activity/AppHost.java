package com.calravo.mobile.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.calravo.mobile.activity.login.LoginActivity;
import com.calravo.mobile.stubs.BillingServiceStub;
import com.calravo.mobile.stubs.ContactsStubProvider;
import com.calravo.mobile.stubs.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part, as the phone, its OS and the network would give it: the backend stand-in, a reachable
 * internet, the contacts provider, a bindable billing service, an sdcard folder, and services run when the app
 * starts them.
 */
public final class AppHost {
    public static final String PREPAID = "prepaid@example.com";
    public static final String POSTPAID = "postpaid@example.com";
    public static final String PASSWORD = "Passw0rd!";
    public static BackendServer backend;

    private AppHost() {
    }

    public static void install() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(443);
            // the internet ConnectivityReceiver probes (google.com:80, pointed here by stubs/hosts): a port that takes connections
            ServerSocket internet = new ServerSocket(80, 50, InetAddress.getByName("google.com"));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        internet.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
        new File("sdcard").mkdirs();
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingServiceStub.class.getName()),
                Robolectric.buildService(BillingServiceStub.class).create().get().onBind(null));
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, of the given class (others started before it are passed over), or null. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Runs the services the app asked the OS to start, as the OS would (create once, then onStartCommand), and
     * waits until each IntentService has handled its intent on its worker thread.
     */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            Service service = Robolectric.buildService(type, next).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                waitFor(() -> shadowOf(service).isStoppedBySelf());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the app's next alarm aimed at the receiver, as the OS does when its time comes; false when none is set. */
    public static boolean fireAlarm(Class<? extends BroadcastReceiver> receiver) {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && receiver.getName().equals(target.getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** Opens a drawer page by its label as a tap on its row does, and lets the page switch happen. */
    public static void openPage(MainActivity main, int label) {
        ListView drawer = (ListView) main.findViewById(R.id.lstLeftDrawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (main.getString(label).equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The page MainActivity shows. */
    public static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    /** Logs in from the launcher's LoginActivity as a user does and returns the MainActivity it opens. */
    public static MainActivity login(String email, String password) throws Exception {
        return loginController(email, password).get();
    }

    /** As login, returning the controller that drives the MainActivity's lifecycle. */
    public static ActivityController<MainActivity> loginController(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtLogUser)).setText(email);
        ((EditText) login.findViewById(R.id.edtLogPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);
        Intent main = nextStarted(MainActivity.class);
        if (main == null) {
            throw new AssertionError("login did not open MainActivity");
        }
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The text of a view (R.id.alertTitle, android.R.id.message) in the dialog shown last, or null. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
