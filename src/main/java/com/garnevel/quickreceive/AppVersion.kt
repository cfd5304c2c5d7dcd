package com.garnevel.quickreceive

/**
 * The running build's identity, stamped in at build time, so a fielded device can
 * report exactly which build it is running.
 */
object AppVersion {
    val semantic: String get() = "1.1.135"
    val build: String get() = "217686189"
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"
    val buildDate: String get() = "2026-11-24"

    /** One-line build identity, e.g. `v1.0.3 (build 312) - a1b2c3d4e - 2026-07-18`. */
    val full: String
        get() {
            val base = "v$semantic (build $build) - $gitSha"
            // An empty buildDate drops the trailing segment.
            return if (buildDate.isEmpty()) base else "$base - $buildDate"
        }
}
