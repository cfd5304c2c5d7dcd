package com.garnevel.mixedrice.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCash
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCashRecorder
import com.garnevel.core.model.isPlaceholder

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Records each paid [LiteAppOrder] as a cash movement on the active cash till.
 *
 * Throws when no till is current. A movement whose id is already stored is not inserted again.
 */
internal class LiteOrderCashRecorder(private val c: AppContainer) : LiteAppOrderCashRecorder {
    override suspend fun record(order: LiteAppOrder, amount: BigDecimal) {
        val till = c.currentTill
        // Fails with IllegalStateException "NoCashTill" before any movement is built, so nothing
        // is stored without a real till.
        check(!till.isPlaceholder()) { "NoCashTill" }
        val move = LiteAppOrderCash.movement(order, till.salesTillId, till.cashierId, till.cashier)
        withContext(Dispatchers.IO) {
            // A repeated call that yields an existing movement id inserts nothing.
            if (c.cashMovementStore.getById(move.cashMovementId) == null) {
                c.cashMovementStore.insert(move)
            }
        }
        // Runs even when no row was inserted.
        c.triggerDrain()
    }
}
