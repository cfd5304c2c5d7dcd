package com.garnevel.fullservice.lite

import com.garnevel.core.appupdate.AppDistribution

/**
 * Per-app build configuration: server, update manifest and distribution
 * settings for the fnb-lite build.
 */
object AppConfig {

    /**
     * Default backend URL the app boots with on a fresh install.
     */
    val defaultServerUrl: String = "https://app.posvendor.example"

    /**
     * Update manifest URL for the fnb-lite track.
     */
    val manifestUrl: String =
        "https://s3.ap-southeast-1.amazonaws.com/example-bucket/public-app/fnb-lite/latest/version.fullservice-lite.json"

    /** SharedPreferences name holding the operator's language setting. */
    const val languagePrefs: String = "garnevel.lite.prefs"

    /**
     * The app's self-update distribution, passed to
     * [com.garnevel.core.appupdate.AppUpdate.start].
     */
    val distribution: AppDistribution = AppDistribution.of(false)
}
