package com.garnevel.retail.lite

import com.garnevel.core.appupdate.AppDistribution

/**
 * Lite-specific config.
 */
object AppConfig {
    /** Default backend server. */
    val defaultServerUrl: String = "https://api.backend.example"

    /** SharedPreferences file for persisted UI/host choices (the UI language). */
    const val languagePrefs: String = "garnevel.lite.prefs"

    /**
     * The published update manifest the lite app polls for a newer build.
     */
    val manifestUrl: String = "https://downloads.example/public-app/stocktake/latest/version.retail.json"

    /** How this build gets updates. */
    val distribution: AppDistribution =
        AppDistribution.of(false)
}
