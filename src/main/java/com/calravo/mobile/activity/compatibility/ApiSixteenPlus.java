/*
 * Builds a notification from the ticker, title, icons, number, tap intent and ongoing flag. On API
 * 26 and up it first makes sure the notification channel exists and builds the notification for
 * that channel. Below API 26 it uses the builder without a channel.
 */
package com.calravo.mobile.activity.compatibility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Notifications for API 16 and up. From API 26 they are posted on one channel named after the
 * app, of low importance so that, as before channels, they make no sound.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class ApiSixteenPlus {

    /**
     * One channel id is used for every notification; the system keeps a channel once it has been
     * created, so the importance given here only takes effect on its first creation.
     */
    private static final String CHANNEL_ID = "default";

    @SuppressWarnings("deprecation")
    static Notification createNotification(Context context, String tickerText, String title, int icon, int number, Bitmap largeIcon,
                                           PendingIntent contentIntent, boolean ongoing) {
        Notification.Builder builder;
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent, so later calls reuse it; its user-visible
            // name is the app's label.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // Before API 26 there are no channels, so the plain constructor is used; it is
            // deprecated from 26, hence the suppression.
            builder = new Notification.Builder(context);
        }
        return builder
                .setTicker(tickerText)
                .setContentTitle(title)
                .setSmallIcon(icon)
                .setNumber(number)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .build();
    }
}
