/*
 * Runs as a plain program or under JUnit: main runs the single Robolectric test, launch, and turns
 * its result into the exit status. launch seeds three contacts through the content resolver and
 * starts the login screen from a launcher intent. It then passes each window's decor view to show,
 * which renders the view at 1080 by 1920 into a PNG and has printTexts walk the visible view tree.
 * The login and push steps run only when their system properties are set. The push step needs the
 * main activity returned by the login and the user record saved to its preferences.
 */
package com.calravo.mobile.activity.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.stubs.ContactsStubProvider;
import com.calravo.mobile.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as the Android launcher does (LoginActivity under Robolectric, the host here),
 * with the host's stand-ins up and a few contacts on the phone, writes target/start/login.png and prints the
 * texts the screen shows. With -Dstart.login=EMAIL:PASSWORD it then logs in as a user does and shows the main
 * screen (main.png); with -Dstart.push=ACTIONID (and that login) it delivers a push message as Play services
 * would, a com.google.android.c2dm.intent.RECEIVE broadcast, and shows the notifications it posts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // JUnitCore honours the class's @RunWith runner, so Robolectric still sets up the Android
        // environment when the test is started from main.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when no test failed, so a calling script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        AppHost.install();
        ContentResolver contacts = RuntimeEnvironment.getApplication().getContentResolver();
        // Contacts are inserted before the login screen starts, so anything that reads contacts
        // during startup already sees them. Alice is the only starred contact, and Bob has two
        // numbers.
        ContactsStubProvider.addContact(contacts, "Alice Martin", true, "4165550123");
        ContactsStubProvider.addContact(contacts, "Bob Tremblay", false, "5145550188", "4385550190");
        ContactsStubProvider.addContact(contacts, "Carol Nguyen", false, "6135550144");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() moves the activity through create, start, resume and visible, so its window has
        // content to draw.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // Runs the work queued on the main looper, such as posted runnables or dialogs, before the
        // screen is captured.
        shadowOf(Looper.getMainLooper()).idle();
        show("login", activity.getWindow().getDecorView());
        // getLatestDialog gives null when no dialog was shown, and isShowing skips one that was
        // already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("login-dialog", dialog.getWindow().getDecorView());
        }
        String login = System.getProperty("start.login", "");
        // The value is split at the first colon, so the password may itself contain colons:
        // "a:b:c" gives user "a" and password "b:c".
        if (login.contains(":")) {
            MainActivity main = AppHost.login(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            AppHost.runStartedServices();
            AppHost.waitFor(() -> true);
            show("main", main.getWindow().getDecorView());
            String push = System.getProperty("start.push", "");
            if (!push.isEmpty()) {
                // Reads the user record from the app's private preferences; the id of its first
                // user is sent as the push's userid.
                VoipUserInfo user = GsonWrapper.retrieveObjectFromPrefs(VoipUserInfo.class,
                        main.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE));
                // Builds a broadcast that carries the push message's data keys, with actionid
                // taken from start.push.
                Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .setPackage(main.getPackageName())
                        .putExtra("actionid", push)
                        .putExtra("message", "A message from the start")
                        .putExtra("userid", String.valueOf(user.voip.users[0].userid))
                        .putExtra("calleridName", "Alice Martin")
                        .putExtra("calleridNumber", "4165550123");
                main.sendBroadcast(message);
                // sendBroadcast only queues the delivery, so the looper is idled to run the
                // receiver before services are run and the wait starts.
                shadowOf(Looper.getMainLooper()).idle();
                AppHost.runStartedServices();
                // A one-second wait on the wall clock: handled is fixed here, and the condition
                // turns true once the clock passes it.
                long handled = System.currentTimeMillis() + 1000;
                AppHost.waitFor(() -> System.currentTimeMillis() > handled);
                AppHost.runStartedServices();
                NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
                // Lists every notification the shadow recorded as posted; a notification without a
                // title prints "null".
                for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                    System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                }
            }
        }
    }

    static void show(String name, View root) throws Exception {
        // EXACTLY specs force the root to 1080 by 1920, whatever size it asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Math.max keeps the bitmap at least one pixel tall, because createBitmap rejects a height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The folder is created when it is missing,
        // and an existing file with that name is overwritten.
        File out = new File("target/start/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== " + name + " (" + out + ")");
        printTexts(root);
    }

    static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // When the text is empty, the hint is printed in parentheses; a view with no hint
            // prints "(null)".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        // Recurses depth-first in child order, so the texts print in the order the views appear in
        // the tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
