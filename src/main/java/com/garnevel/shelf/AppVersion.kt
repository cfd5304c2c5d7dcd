/*
 * Exposes fixed build identifiers and joins them into one display string in full.
 */
package com.garnevel.shelf

object AppVersion {
    val semantic: String get() = "1.1.135"
    val build: String get() = "217686189"
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"
    val buildDate: String get() = "2026-11-24"

    /** “v<semantic> (build <build>) - <gitSha>”, plus “ - <buildDate>” when a date is set. */
    val full: String
        get() = buildString {
            // Because these are getters, each read of full rebuilds the string from the current
            // values.
            append("v").append(semantic).append(" (build ").append(build).append(")")
            append(" - ").append(gitSha)
            if (buildDate.isNotEmpty()) append(" - ").append(buildDate)
        }
}
