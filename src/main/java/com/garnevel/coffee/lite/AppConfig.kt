package com.garnevel.coffee.lite

/**
 * The manifest URL is fixed and separate from defaultServerUrl, so changing the server does not
 * move it.
 */
object AppConfig {
    /** Server base URL used by the app. */
    val defaultServerUrl: String = "https://app.pos-server.example"

    val manifestUrl: String = "https://downloads.example/public-app/fnb-lite/latest/version.coffee-lite.json"

    /** SharedPreferences file for the UI language. */
    const val languagePrefs = "garnevel.lite.prefs"
}
