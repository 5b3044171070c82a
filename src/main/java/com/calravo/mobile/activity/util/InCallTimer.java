package com.calravo.mobile.activity.util;

import android.os.Handler;
import android.os.SystemClock;

import com.calravo.mobile.activity.fragments.InCallDialerFragment;

import java.util.Locale;

/**
 * Class to handle the timer in the in-call page.
 */
public class InCallTimer {

    static long startTime = 0;
    static Handler mHandler;
    static String callTime = "";

    /**
     * Starting Time when the call started
     */
    public static void startTimer() {
        // elapsedRealtime keeps counting during deep sleep, so the duration is real time.
        startTime = SystemClock.elapsedRealtime();
        // The Handler binds to the calling thread's Looper. Call this on the UI thread, since
        // run() updates a TextView.
        mHandler = new Handler();
        mHandler.postDelayed(mUpdateTimeTask, 0);
        System.out.println("Timer Started");
    }

    /**
     * Stop the running timer
     */
    public static void stopTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            // Nulling the handler makes a second stopTimer call a no-op.
            mHandler = null;
            System.out.println("Timer Stopped");
        }

    }

    /**
     * Handle to update the timer counter and display on the in-call fragment page.
     */
    public static Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long millis = SystemClock.elapsedRealtime() - startTime;
            // Example: 125300 ms gives 125 s, shown as "02:05". Minutes are not wrapped at 60.
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            InCallDialerFragment.callTime.setText(String.format(Locale.getDefault(),"%02d:%02d", minutes, seconds));

            // Re-posting every 500 ms keeps the seconds display from lagging by a whole second.
            mHandler.postDelayed(this, 500);
        }
    };

}
