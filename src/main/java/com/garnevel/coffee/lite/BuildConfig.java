package com.garnevel.coffee.lite;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.garnevel.coffee.lite";
    public static final String BUILD_TYPE = "release";

    /** Build metadata */
    public static final String GIT_SHA = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754";
    public static final String BUILD_DATE = "2026-11-24";

    /** Dev server URL. */
    public static final String DEV_SERVER_URL = "http://10.0.2.2:5000";

    /** Update manifest URL. */
    public static final String MANIFEST_URL   = "https://updates.example/public-app/latest/version.json";

}
