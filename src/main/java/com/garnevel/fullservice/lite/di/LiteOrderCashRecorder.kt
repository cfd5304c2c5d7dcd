/*
 * Records the cash taken for a lite order as a cash movement on the current till. It stores the
 * movement at most once per movement id and then triggers a drain.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCash
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCashRecorder
import com.garnevel.core.model.isPlaceholder
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiteOrderCashRecorder(
    private val container: AppContainer,
) : LiteAppOrderCashRecorder {
    override suspend fun record(order: LiteAppOrder, amount: BigDecimal) {
        val till = container.currentTill
        // A placeholder till means no cash till is open, so recording fails before any movement is
        // built.
        if (till.isPlaceholder()) throw IllegalStateException("NoCashTill")
        val movement = LiteAppOrderCash.movement(
            order,
            till.salesTillId,
            till.cashierId,
            till.cashier,
        )
        // Insert only once per movement id.
        withContext(Dispatchers.IO) {
            if (container.cashMovementStore.getById(movement.cashMovementId) == null) {
                container.cashMovementStore.insert(movement)
            }
        }
        // The drain is triggered even when the movement already existed.
        container.triggerDrain()
    }
}
