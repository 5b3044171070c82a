package com.calravo.mobile.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class Utils {

    private static final String TAG = "Utils";

    /** Keeps the screen off while something is near the proximity sensor during a call. */
    private static PowerManager.WakeLock proximityWakeLock;
    private static SensorEventListener proximityListener;

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * XORs each character of value with the key, the key repeated as often as needed. Applying
     * the same key twice gives value back. An empty key leaves value unchanged.
     */
    public static String XOR(String value, String key) {
        if (key.isEmpty()) {
            return value;
        }
        char[] out = new char[value.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (value.charAt(i) ^ key.charAt(i % key.length()));
        }
        return new String(out);
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Scales src to size x size pixels and crops it to a circle.
     */
    public static Bitmap getRoundedShape(Bitmap src, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, size, size, true);
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(target).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return target;
    }

    /**
     * Holds a proximity wake lock, so the screen goes off while the phone is at the ear. While
     * something is near, the pref "selfProximityLock" is true: the screen was turned off by this
     * lock, and the in-call screen keeps the lock when that pauses it. Does nothing where the
     * platform has no such lock.
     */
    public static void startProximitySensorForActivity(Activity activity) {
        if (proximityWakeLock != null) {
            return;
        }
        Context context = activity.getApplicationContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            return;
        }
        proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        proximityWakeLock.acquire();

        final SharedPreferences prefs = context.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor != null) {
            proximityListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    boolean near = event.values[0] < sensor.getMaximumRange();
                    prefs.edit().putBoolean("selfProximityLock", near).apply();
                }

                @Override
                public void onAccuracyChanged(Sensor s, int accuracy) {
                }
            };
            sm.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public static void stopProximitySensorForActivity(Activity activity) {
        Context context = activity.getApplicationContext();
        if (proximityListener != null) {
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(proximityListener);
            proximityListener = null;
        }
        context.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE).edit()
                .putBoolean("selfProximityLock", false).apply();
        if (proximityWakeLock != null) {
            if (proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
            proximityWakeLock = null;
        }
    }
}
