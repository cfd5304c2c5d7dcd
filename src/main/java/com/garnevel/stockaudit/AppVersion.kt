package com.garnevel.stockaudit

/**
 * Version info for the Lite (audit) handheld app.
 */
object AppVersion {
    /**
     * Fixed values read by [full]. An empty buildDate drops the trailing date part.
     */
    val semantic: String get() = "1.1.135"
    val build: String get() = "217686189"
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"
    val buildDate: String get() = "2026-11-24"

    /** Format: "v<semantic> (build <build>) - <gitSha>", followed by " - <buildDate>" when a date is set. */
    val full: String get() = "v$semantic (build $build) - $gitSha" +
        if (buildDate.isEmpty()) "" else " - $buildDate"
}
