package com.garnevel.core.setupui

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

/** The device's hardware id as support reads it off the setup screen. */
internal object DeviceIdentity {
    /**
     * A name-based UUID of the device's ANDROID_ID and the build's hardware fields, so the same
     * device always shows the same id and two devices of one model show different ones.
     */
    fun stableHardwareId(context: Context): String =
        UUID.nameUUIDFromBytes(
            listOf(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
                Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.HARDWARE, Build.BOARD)
                .joinToString("|")
                .toByteArray(Charsets.UTF_8),
        ).toString()
}
