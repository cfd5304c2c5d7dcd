package com.garnevel.qsr.lite

import com.garnevel.core.litehost.LiteHost

/**
 * Runtime version info: semantic version and build number from [LiteHost], plus the git SHA and
 * build date baked in at build time.
 */
object AppVersion {
    val semantic: String get() = LiteHost.versionName
    val build: String get() = LiteHost.versionCode.toString()
    val gitSha: String get() = "4cb2226d633ce0c3bbebd81a7f0c31220faa9754"
    val buildDate: String get() = "2026-11-24"
    /**
     * With versionName 1.2.0 and versionCode 45 this gives "v1.2.0 (build 45) · <sha> · <date>";
     * the date part is dropped when empty.
     */
    val full: String get() = "v$semantic (build $build) · $gitSha" + (if (buildDate.isEmpty()) "" else " · $buildDate")
}
