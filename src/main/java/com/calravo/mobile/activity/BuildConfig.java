package com.calravo.mobile.activity;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
