package com.calravo.mobile.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;

import com.calravo.mobile.stubs.ContactsStubProvider;
import com.calravo.mobile.stubs.backend.BackendServer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The host's part, as the phone and the network would give it: the backend stand-in and the contacts provider. */
public final class AppHost {
    public static BackendServer backend;

    private AppHost() {
    }

    public static void install() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(443);
        }
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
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
}
