package com.garnevel.mixedrice.lite

import com.garnevel.core.litehost.LiteHost

/**
 * Version identity of this APK: version name/code from [LiteHost], plus the
 * git commit and build date it was built from.
 */
object AppVersion {
    val semantic: String get() = LiteHost.versionName
    /**
     * Converted to text only for use in the label.
     */
    val build: String get() = LiteHost.versionCode.toString()

    /** Git commit this APK was built from. */
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"

    /** Build date (`yyyy-MM-dd`). */
    val buildDate: String get() = "2026-11-24"

    /** Compact label: `v<semantic> (build <build>) · <sha>`, followed by ` · <date>` when a date is set. */
    val full: String
        get() {
            val base = "v$semantic (build $build) · $gitSha"
            // An empty build date drops the last segment, e.g. semantic "1.4.0" and build 57 give
            // "v1.4.0 (build 57) · <sha>".
            return if (buildDate.isEmpty()) base else "$base · $buildDate"
        }
}
