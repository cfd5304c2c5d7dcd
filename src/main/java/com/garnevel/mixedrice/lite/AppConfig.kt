package com.garnevel.mixedrice.lite

/**
 * Build-time configuration for the APK.
 */
object AppConfig {
    /** Pre-filled remote backend URL. */
    val defaultServerUrl: String = "https://app.backend.example"

    /** Where the update check fetches the version manifest. */
    val manifestUrl: String =
        "https://s3.ap-southeast-1.amazonaws.com/example-bucket/public-app/fnb-lite/latest/version.mixedrice-lite.json"

    /** SharedPreferences file backing the language selection. */
    const val languagePrefs: String = "garnevel.lite.prefs"
}
