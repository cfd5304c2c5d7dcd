/*
 * Holds one rider cash handover, with its amount in sen, and derives the receiver's display name
 * by cutting off a trailing device suffix.
 */
package com.garnevel.core.fnbui

import java.util.UUID

data class RiderCashHandover(
    val id: UUID,
    val amountSen: Long,
    val declaredAt: String,
    val receivedAt: String?,
    val receivedBy: String?,
) {
    /** [receivedBy] boleh berbentuk "Nama (device: X)" — ambil nama sahaja. */
    val receivedByName: String?
        get() {
            val raw = receivedBy ?: return null
            // For example, "Ali (device: X)" cuts at index 3 and gives "Ali".
            val cut = raw.lastIndexOf(" (device:", ignoreCase = true)
            val name = if (cut >= 0) raw.substring(0, cut) else raw
            // Blank text, or text that is only a device tag such as "device: X", gives null.
            return name.trim().takeIf { it.isNotBlank() && !it.startsWith("device:", ignoreCase = true) }
        }
}
