package com.garnevel.core.posui.receipts

import android.content.Context
import android.content.SharedPreferences
import com.garnevel.core.model.EMPTY_UUID
import java.util.UUID

/**
 * Durable local ownership map: cloud order id -> POS till.
 * The first successful binding of an order is kept.
 */
class AppOrderSession(context: Context) {
    /**
     * Keys are order ids and values are till ids, both as strings.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("lite-app-order-session", 0)

    fun bind(orderId: UUID, tillId: UUID) {
        // The empty till id never takes ownership.
        if (tillId == EMPTY_UUID) return
        synchronized(this) {
            // The contains check and write are atomic per instance; check throws if commit fails.
            if (!prefs.contains(orderId.toString())) check(prefs.edit().putString(orderId.toString(), tillId.toString()).commit())
        }
    }

    /**
     * Keys that are not UUIDs are skipped.
     */
    fun orders(tillId: UUID): Set<UUID> =
        prefs.all
            .filter { it.value == tillId.toString() }
            .keys.mapNotNullTo(mutableSetOf()) { key -> runCatching { UUID.fromString(key) }.getOrNull() }
}
