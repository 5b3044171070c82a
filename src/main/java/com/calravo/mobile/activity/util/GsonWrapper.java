package com.calravo.mobile.activity.util;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Stores objects as Gson JSON in SharedPreferences. Each class has one entry, keyed by its class
 * name; a list is stored under the key of its element class.
 */
public class GsonWrapper {

    private static final Gson gson = new Gson();

    private static String keyFor(Class<?> c) {
        return c.getName();
    }

    public static void saveObjectToPrefs(Object o, SharedPreferences prefs) {
        prefs.edit().putString(keyFor(o.getClass()), gson.toJson(o)).apply();
    }

    /**
     * Returns null when nothing is stored for the class.
     */
    public static <T> T retrieveObjectFromPrefs(Class<T> c, SharedPreferences prefs) {
        String json = prefs.getString(keyFor(c), null);
        return json == null ? null : gson.fromJson(json, c);
    }

    public static void removeObjectFromPrefs(Object o, SharedPreferences prefs) {
        prefs.edit().remove(keyFor(o.getClass())).apply();
    }

    public static void saveArrayObjectToPrefs(Class<?> elementClass, List<?> list, SharedPreferences prefs) {
        prefs.edit().putString(keyFor(elementClass), gson.toJson(list)).apply();
    }

    /**
     * Reads the list saved by saveArrayObjectToPrefs for the element class, as listType.
     * Returns null when nothing is stored.
     */
    public static Object retrieveArrayObjectFromPrefs(Class<?> elementClass, Type listType, SharedPreferences prefs) {
        String json = prefs.getString(keyFor(elementClass), null);
        return json == null ? null : gson.fromJson(json, listType);
    }

    /**
     * Parses a UTF-8 JSON body and closes the stream. Throws the unchecked JsonSyntaxException
     * on malformed JSON; an empty body gives null.
     */
    public static Object retrieveObjectFromInputStream(Class<?> c, InputStream in) {
        Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
        try {
            return gson.fromJson(reader, c);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // Nothing left to read
            }
        }
    }
}
