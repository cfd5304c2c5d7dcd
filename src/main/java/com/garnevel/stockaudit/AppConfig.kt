package com.garnevel.stockaudit

import com.garnevel.core.appupdate.AppDistribution

/**
 * Lite handheld build-time configuration (audit host).
 *
 * [defaultServerUrl] is the base this mode's API calls use.
 *
 * [distribution] is the in-app update source; [manifestUrl] is the update manifest location
 * (blank here).
 */
object AppConfig {
    /**
     * Base that this mode's API calls are built on.
     */
    val defaultServerUrl: String = "https://app.audit-server.example"

    val manifestUrl: String = ""

    /**
     * Passed to AppUpdate.start at application startup.
     */
    val distribution: AppDistribution = AppDistribution.of(true)

    /** Language preference file. */
    const val languagePrefs = "garnevel.stockaudit.prefs"
}
