package com.garnevel.quickreceive

import com.garnevel.core.appupdate.AppDistribution

/** KhaiD Receive – fixed configuration, never editable from the app UI. */
object AppConfig {
    // The default server this app talks to before a setup code names one.
    val defaultServerUrl: String = "https://app.receiveserver.example"

    // Update manifest address; left blank here.
    val manifestUrl: String = ""

    /** Update distribution: like the sibling stock handhelds (count, stockaudit), no self-updates. */
    val distribution: AppDistribution = AppDistribution.of(playStore = true)

    /** Prefs file for the persisted language preference. */
    const val languagePrefs = "garnevel.quickreceive.prefs"
}
