package com.garnevel.coffee.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCash
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCashRecorder
import com.garnevel.core.model.isPlaceholder
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// After an app order posts, queues its in-store cash as a cash-book entry on
// the current till and triggers a drain. Fails with "NoCashTill" when there is
// no real till.
internal class LiteOrdersCashRecorder(
    private val container: AppContainer,
) : LiteAppOrderCashRecorder {

    /**
     * The cash-book entry is queued only after the till check passes, and a drain follows whether
     * or not a new row was written.
     */
    override suspend fun record(order: LiteAppOrder, cashAmount: BigDecimal) {
        val till = container.currentTill
        // Checked before building the movement, so no entry is ever tied to placeholder till or
        // cashier ids.
        if (till.isPlaceholder()) error("NoCashTill")
        val movement = LiteAppOrderCash.movement(
            order,
            till.salesTillId,
            till.cashierId,
            till.cashier,
        )
        // Store reads and writes run off the caller's thread.
        withContext(Dispatchers.IO) {
            // Skip if the movement is already recorded.
            if (container.cashMovementStore.getById(movement.cashMovementId) == null) {
                container.cashMovementStore.insert(movement)
            }
        }
        // Runs even when the movement already existed.
        container.triggerDrain()
    }
}
