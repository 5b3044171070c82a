/*
 * Tests Build.VERSION.SDK_INT against a given API level, either at-or-above or strictly below it.
 */
package com.calravo.mobile.activity.compatibility;

import android.os.Build;

/**
 * Compares the running platform's API level.
 */
public class Version {

    public static boolean sdkAboveOrEqual(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean sdkStrictlyBelow(int apiLevel) {
        return Build.VERSION.SDK_INT < apiLevel;
    }
}
