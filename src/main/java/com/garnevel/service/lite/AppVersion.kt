package com.garnevel.service.lite

import com.garnevel.core.litehost.LiteHost

/** Version information of the app; name and code come from [LiteHost]. */
object AppVersion {
    val semantic: String get() = LiteHost.versionName
    /**
     * Getters read LiteHost on each access, so they need LiteHost.init to have run first.
     */
    val build: String get() = LiteHost.versionCode.toString()
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"
    /** Build date (YYYY-MM-DD); [full] leaves it out when empty. */
    val buildDate: String get() = "2026-11-24"
    val full: String
        get() {
            // Example: "v1.4.0 (build 42) - " followed by the commit hash.
            val core = "v$semantic (build $build) - $gitSha"
            return if (buildDate.isEmpty()) core else "$core - $buildDate"
        }
}
