package com.garnevel.core.eula

/** App identifiers used when asking for EULAs. */
internal object EulaApp {
    /**
     * Each value is sent as a plain string; renaming one changes what is requested.
     */
    const val LITE_ANDROID = "lite-android"
    const val KHAIDELIVERY_ANDROID = "khaidelivery-android"
    const val KHAIRIDER_ANDROID = "khairider-android"
}
