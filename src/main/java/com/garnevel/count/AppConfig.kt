package com.garnevel.count

import com.garnevel.core.appupdate.AppDistribution

/** KhaiD Count – fixed configuration, never editable from the app UI. */
object AppConfig {
    // The default server this app talks to.
    val defaultServerUrl: String = "https://app.countserver.example"

    // Update manifest address; left blank here.
    val manifestUrl: String = ""

    /** Update distribution. */
    val distribution: AppDistribution = AppDistribution.of(playStore = true)

    /** Prefs file for the persisted language preference. */
    const val languagePrefs = "garnevel.stocktake.prefs"
}
