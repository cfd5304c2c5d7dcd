package com.garnevel.coffee.lite

import com.garnevel.core.litehost.LiteHost

/**
 * The version stamp shown in the UI. The semantic version and the numeric build come from
 * [LiteHost]; the git SHA and build date are fixed at build time for traceability.
 */
object AppVersion {
    val semantic: String get() = LiteHost.versionName
    /**
     * versionCode is numeric and is converted to text so that full can append it directly.
     */
    val build: String get() = LiteHost.versionCode.toString()
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"
    val buildDate: String get() = "2026-11-24"

    /** "v<semantic> (build <build>) · <gitSha>", followed by " · <buildDate>" when a date is set. */
    val full: String get() = buildString {
        append("v").append(semantic).append(" (build ").append(build).append(")")
        append(" · ").append(gitSha)
        // An empty buildDate leaves off the last segment, giving "v1.2.0 (build 42) · <gitSha>".
        if (buildDate.isNotEmpty()) append(" · ").append(buildDate)
    }
}
