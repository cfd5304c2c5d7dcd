package com.garnevel.core.posui.settings

/** Read-only device identity. */
public data class LiteDeviceIdentity(
    public val storeName: String,
    public val deviceName: String,
    public val deviceNo: String,
    public val deviceId: String,
)
