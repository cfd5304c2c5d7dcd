@file:JvmName("CrossDeviceTillGuardKt")

package com.garnevel.core.data

import com.garnevel.core.model.OpenTillLocation
import java.util.UUID

/**
 * Fill a [RemoteActiveTill.Found]'s location labels from the local store and
 * POS-device mirrors. A blank label, or one that parses as a UUID, is dropped.
 */
fun RemoteActiveTill.withMirrorLocation(
    devices: PosDeviceStore,
    stores: StoreInfoStore?,
): RemoteActiveTill {
    if (this !is RemoteActiveTill.Found) return this
    // Lookup failures are swallowed, so a missing device or store leaves its label null.
    val device = deviceId?.let { did -> runCatching { devices.byId(did) }.getOrNull() }
    val store = storeId?.let { sid -> runCatching { stores?.byId(sid) }.getOrNull() }
    // The whole location is replaced, so any earlier labels are overwritten.
    return copy(
        location = OpenTillLocation(
            deviceName = device?.name.cleanLocationLabel(),
            branchName = store?.name.cleanLocationLabel(),
        ),
    )
}

private fun String?.cleanLocationLabel(): String? {
    val label = this?.trim() ?: return null
    return if (label.isEmpty() || label.isOpaqueUuidLabel()) null else label
}

private fun String.isOpaqueUuidLabel(): Boolean = runCatching {
    UUID.fromString(this)
}.isSuccess
