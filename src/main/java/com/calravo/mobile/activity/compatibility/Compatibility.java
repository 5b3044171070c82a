/*
 * Static helpers that choose an implementation by API level, so callers need no version checks of
 * their own. Hiding or showing the navigation bar is delegated to ApiFourteenPlus on Ice Cream
 * Sandwich and newer, and does nothing on older releases. Notifications are built by
 * ApiSixteenPlus from Jelly Bean on and by ApiElevenPlus below that.
 */
package com.calravo.mobile.activity.compatibility;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class Compatibility {

    public Compatibility() {
    }

    public static void hideNavigationBar(Activity activity) {
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            ApiFourteenPlus.hideNavigationBar(activity);
        }
    }

    public static void showNavigationBar(Activity activity) {
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            ApiFourteenPlus.showNavigationBar(activity);
        }
    }

    /**
     * Passes all arguments through unchanged; only the choice of builder depends on the SDK level.
     */
    public static Notification createNotification(Context context, String tickerText, String title, int icon, int number, Bitmap largeIconBmp,
                                           PendingIntent contntIntent, boolean ongoingEvent) {
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.JELLY_BEAN)) {
            return ApiSixteenPlus.createNotification(context, tickerText, title, icon, number, largeIconBmp, contntIntent, ongoingEvent);
        } else {
            return ApiElevenPlus.createNotification(context, tickerText, title, icon, number, largeIconBmp, contntIntent, ongoingEvent);
        }
    }


}
