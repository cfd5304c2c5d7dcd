package com.garnevel.mixedrice.lite;

/**
 * Build-time constants for this application.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.garnevel.mixedrice.lite";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_DATE = "2026-11-24";
  public static final String GIT_SHA = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754";
  public static final String DEV_SERVER_URL = "http://10.0.2.2:5000";
  public static final String MANIFEST_URL = "https://downloads.example/public-app/fnb-lite/latest/version.mixedrice-lite.json";
}
