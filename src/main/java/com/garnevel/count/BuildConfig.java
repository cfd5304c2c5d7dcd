package com.garnevel.count;

/** Compile-time build facts. */
public final class BuildConfig {
    public static final boolean DEBUG             = false;
    public static final String  LIBRARY_PACKAGE_NAME = "com.garnevel.count";
    public static final String  BUILD_TYPE        = "release";
    public static final int     VERSION_CODE      = 217686189;
    public static final String  VERSION_NAME      = "1.1.135";
    public static final String  GIT_SHA           = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754";
    public static final String  BUILD_DATE        = "2026-11-24";
    public static final String  MANIFEST_URL      = "";
    public static final boolean PLAY_STORE        = true;
}
