package com.garnevel.core.setupui

import android.os.Build
import java.util.UUID

/** The device's hardware id as support reads it off the setup screen. */
internal object DeviceIdentity {
    /**
     * A name-based UUID of the build's hardware fields, so the same device always shows the same
     * id.
     */
    fun stableHardwareId(): String =
        UUID.nameUUIDFromBytes(
            listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.HARDWARE, Build.BOARD)
                .joinToString("|")
                .toByteArray(Charsets.UTF_8),
        ).toString()
}
