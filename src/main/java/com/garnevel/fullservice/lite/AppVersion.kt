package com.garnevel.fullservice.lite

import com.garnevel.core.litehost.LiteHost

/**
 * Single source of truth for "what build is running": version name/code
 * from [LiteHost], plus the Git SHA and build date of this build.
 */
object AppVersion {

    /** Human-readable semantic version, e.g. `1.7.0`. */
    val semantic: String get() = LiteHost.versionName

    /** Build code, e.g. `12`. */
    val build: String get() = LiteHost.versionCode.toString()

    /** SHA of the source commit. */
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"

    /** ISO-8601 date of the build. */
    val buildDate: String get() = "2026-11-24"

    /**
     * Full version line, e.g. `v1.7.0 (build 12) · <sha> · <date>`.
     * The date column is dropped when no build date is set.
     */
    val full: String get() = buildString {
        // Every part is a getter, so the line is rebuilt on each read and reflects whatever
        // LiteHost reports at that moment.
        append("v").append(semantic)
        append(" (build ").append(build).append(")")
        // The whole SHA is appended as stored, not shortened.
        append(" · ").append(gitSha)
        if (buildDate.isNotEmpty()) append(" · ").append(buildDate)
    }
}
