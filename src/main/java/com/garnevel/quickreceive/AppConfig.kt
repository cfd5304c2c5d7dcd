package com.garnevel.quickreceive

import com.garnevel.core.appupdate.AppDistribution

/** KhaiD Receive – fixed configuration, never editable from the app UI. */
object AppConfig {
    // The default server this app talks to before a setup code names one.
    val defaultServerUrl: String = "https://app.receiveserver.example"

    // Update manifest address; left blank here.
    val manifestUrl: String = ""

    /** Update distribution. */
    val distribution: AppDistribution = AppDistribution.of(playStore = false)

    /** Prefs file for the persisted language preference. */
    const val languagePrefs = "garnevel.quickreceive.prefs"
}
