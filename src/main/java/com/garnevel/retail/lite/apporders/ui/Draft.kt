package com.garnevel.retail.lite.apporders.ui

import com.garnevel.retail.lite.apporders.LiteAppOrderSave
import com.garnevel.retail.lite.apporders.LiteAppOrderSettings
import java.util.UUID

// ---- draft ------------------------------------------------------------------

/**
 * The owner's unsaved edits, loaded from [LiteAppOrderSettings] via [of] and
 * turned into a save payload by [save].
 */
private data class Draft(
    val productIds: Set<UUID>,
    val pickup: Boolean,
    val delivery: Boolean,
    val cashAtPickup: Boolean,
    val selfDelivery: Boolean = false,
) {
    /** Build a save payload, guarding cash-at-pickup by pickup and self-delivery by delivery. */
    fun save(enabled: Boolean): LiteAppOrderSave {
        // Cash-at-pickup is saved only with pickup on, so cashAtPickup true with pickup false
        // saves false.
        val cashGuarded = cashAtPickup && pickup
        // The draft keeps its own flags unchanged, so turning pickup or delivery back on restores
        // the earlier choice.
        return LiteAppOrderSave(enabled, productIds, pickup, delivery, cashGuarded, selfDelivery && delivery)
    }

    companion object {
        fun of(s: LiteAppOrderSettings) = Draft(s.productIds, s.pickup, s.delivery, s.cashAtPickup, s.selfDelivery)
    }
}
