/*
 * Swaps a static Typeface field, found by its name, for a font loaded from the assets, so later
 * reads of that field get the asset font.
 */
package com.calravo.mobile.activity.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of the static Typeface fields (DEFAULT, SERIF, ...) with a font from the assets.
 */
public class FontsOverride {

    private static final String TAG = "FontsOverride";

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        // The font is loaded before the field is looked up, so it is created even when the field
        // name turns out to be wrong.
        Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // A null receiver sets the static field; a failed lookup or access is only logged, and
            // the field keeps its old font.
            field.set(null, regular);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "No Typeface field " + staticTypefaceFieldName, e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Cannot replace Typeface." + staticTypefaceFieldName, e);
        }
    }
}
