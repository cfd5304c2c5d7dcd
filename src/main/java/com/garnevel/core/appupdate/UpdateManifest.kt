package com.garnevel.core.appupdate

/**
 * The subset of the update manifest the client needs. Extra fields in the file are ignored,
 * since the parser only reads the fields named here.
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val minSupported: Int = 0,
    val sha256: String? = null,
    val notes: String? = null,
    val publishedUtc: String? = null,
)
