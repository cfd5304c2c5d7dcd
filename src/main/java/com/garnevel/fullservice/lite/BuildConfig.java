package com.garnevel.fullservice.lite;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.garnevel.fullservice.lite";
    public static final String BUILD_TYPE = "release";

    /** Location of the release manifest for this app. */
    public static final String MANIFEST_URL = "https://manifest.example/public-app/fnb-lite/latest/version.fullservice-lite.json";

    public static final boolean PLAY_STORE = false;

    /** Default backend URL for local development (emulator host loopback). */
    public static final String DEV_SERVER_URL = "http://10.0.2.2:5000";

    /** Commit SHA of the build. */
    public static final String GIT_SHA = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754";

    /** Build date (yyyy-MM-dd). */
    public static final String BUILD_DATE = "2026-11-24";
}
