/*
 * Holds the app's C2D_MESSAGE custom permission name as a constant.
 */
package com.calravo.mobile.activity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calravo.mobile.permission.C2D_MESSAGE";
    }
}
