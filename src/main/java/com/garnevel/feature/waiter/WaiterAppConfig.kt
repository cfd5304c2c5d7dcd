package com.garnevel.feature.waiter

import com.garnevel.core.appupdate.AppDistribution
import com.garnevel.core.designsystem.theme.KhaiDApp

/**
 * Everything that varies between the apps built on this shared feature, bundled:
 * themes, brand strings, version, identity and the login defaults.
 */
data class WaiterAppConfig(
    val terminalMode: String,
    val flavor: WaiterFlavor,
    /** Server URL pre-filled on the login screen. */
    val defaultServerUrl: String,
    /** The role's update-manifest URL. */
    val manifestUrl: String,
    /** This APK's own versionCode. */
    val installedVersionCode: Int,
    /** This APK's human-readable version name. */
    val versionLabel: String,
    /** SharedPreferences name for the persisted default language. */
    val languagePrefs: String,
    /** Brand palette / typography. */
    val khaiDApp: KhaiDApp,
    /** Mark drawable + name string resources of this app. */
    val appMark: Int,
    val appName: Int,
    /** Where this build came from. */
    val distribution: AppDistribution = AppDistribution.SIDELOAD,
)
