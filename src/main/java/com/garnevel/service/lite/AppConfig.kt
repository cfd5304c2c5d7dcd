package com.garnevel.service.lite

import com.garnevel.core.appupdate.AppDistribution

/** Per-host build defaults. */
object AppConfig {
    const val languagePrefs = "garnevel.lite.prefs"

    /** Default backend origin. */
    val defaultServerUrl: String = "https://app.backend.example"

    /** App update manifest URL. */
    val manifestUrl: String =
        "https://downloads.backend.example/public-app/fnb-lite/latest/version.service-lite.json"

    /**
     * Passed to AppUpdate.start when the app starts.
     */
    val distribution: AppDistribution = AppDistribution.of(false)
}
