package com.garnevel.core.data.db

/**
 * There is one row per device and flag key, and FlagValue may be null.
 */
data class PosDeviceFlagMirror(
    val PosDeviceId: String,
    val FlagKey: String,
    val FlagValue: String?,
)
