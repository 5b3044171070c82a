/*
 * Builds a notification from the ticker text, title, small and large icon, badge number, tap
 * intent and ongoing flag, using Notification.Builder.
 */
package com.calravo.mobile.activity.compatibility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Notifications for API 11 to 15.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ApiElevenPlus {

    @SuppressWarnings("deprecation")
    static Notification createNotification(Context context, String tickerText, String title, int icon, int number, Bitmap largeIcon,
                                           PendingIntent contentIntent, boolean ongoing) {
        // getNotification is used because build exists only from API 16; it is deprecated there,
        // hence the suppression.
        return new Notification.Builder(context)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setSmallIcon(icon)
                .setNumber(number)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .getNotification();
    }
}
