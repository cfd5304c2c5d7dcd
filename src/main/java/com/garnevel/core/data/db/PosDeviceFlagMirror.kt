/*
 * Holds one flag: a device id and a key, with a nullable value.
 */
package com.garnevel.core.data.db

data class PosDeviceFlagMirror(
    val posDeviceId: String,
    val flagKey: String,
    val flagValue: String?,
)
