/*
 * Holds fixed build identity values behind getters and joins them into a single display line.
 */
package com.garnevel.retail.lite

/**
 * Build identity.
 */
object AppVersion {
    val semantic: String get() = "1.1.135"
    val build: String get() = "217686189"
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"
    val buildDate: String get() = "2026-11-24"

    /** "v1.0.0 (build 7) · a1b2c3d · 2026-06-17" */
    val full: String get() = buildString {
        append("v").append(semantic).append(" (build ").append(build).append(") · ").append(gitSha)
        // The date segment is optional: when the date is empty, the line ends at the commit hash
        // with no trailing separator.
        if (buildDate.isNotEmpty()) append(" · ").append(buildDate)
    }
}
