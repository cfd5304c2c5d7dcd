package com.garnevel.core.litesignup;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.garnevel.core.litesignup";
    public static final String BUILD_TYPE = "release";
    public static final String GOOGLE_WEB_CLIENT_ID = "";
}
