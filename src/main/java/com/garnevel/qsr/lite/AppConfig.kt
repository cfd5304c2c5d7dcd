package com.garnevel.qsr.lite

/**
 * Changing languagePrefs points to a different preferences store, so a previously saved language
 * would no longer be found.
 */
object AppConfig {
    /** Name of the preferences store holding the user-language setting. */
    const val languagePrefs: String = "garnevel.lite.prefs"

    /** Default server URL offered during provisioning. */
    val defaultServerUrl: String = "https://app.pos-vendor.example"

    // ----- app-update manifest ------------------------------------------------------------
    // Version manifest used by the app-update check.
    val manifestUrl: String =
        "https://downloads.pos-vendor.example/public-app/fnb-lite/latest/version.qsr-lite.json"
}
