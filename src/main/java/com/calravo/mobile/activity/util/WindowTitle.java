/*
 * Switches the shared title bar between top-level and child-screen layouts by changing static
 * views held on MainActivity, so those views must exist before either method is called. The
 * top-level layout hides the title and gives the menu a 10-pixel left margin. The child layout
 * shows the given title, also hides voicemail, and uses no margin. setParentWindowTitle leaves the
 * voicemail item as it is.
 */
package com.calravo.mobile.activity.util;

import android.view.View;
import android.widget.LinearLayout;

import com.calravo.mobile.activity.MainActivity;

/**
 * This class holds the static objects to set and update the title bar
 */

public class WindowTitle {
    public static void setParentWindowTitle() {
        MainActivity.actionBar.show();
        MainActivity.window_title.setVisibility(View.GONE);
        MainActivity.window_menu_recent.setVisibility(View.GONE);
        MainActivity.window_balance_refresh.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, not density-independent units, so the gap looks different on
        // different screen densities.
        params.setMargins(10, 0, 0, 0);
        MainActivity.window_menu.setLayoutParams(params);
    }

    public static void setChildWindowTitle(String title) {
        MainActivity.actionBar.show();
        MainActivity.window_title.setVisibility(View.VISIBLE);
        MainActivity.window_title.setText(title);

        MainActivity.window_menu_recent.setVisibility(View.GONE);
        MainActivity.window_balance_refresh.setVisibility(View.GONE);
        MainActivity.window_menu_voicemail.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        MainActivity.window_menu.setLayoutParams(params);
    }
}
