/*
 * Hides or restores the navigation bar by setting system UI flags on the activity's decor view.
 */
package com.calravo.mobile.activity.compatibility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Navigation bar visibility for API 14 and up.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ApiFourteenPlus {

    static void hideNavigationBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    static void showNavigationBar(Activity activity) {
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag on the decor view, not only
        // the hide flag.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
