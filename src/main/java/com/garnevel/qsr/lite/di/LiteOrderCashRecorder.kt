/*
 * Records cash for a lite order: it rejects a placeholder till, builds a movement from the order
 * and the till's ids and cashier, saves it on the IO dispatcher, then triggers a drain.
 */
package com.garnevel.qsr.lite.di

import com.garnevel.core.fnbui.liteorders.LiteAppOrder
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCash
import com.garnevel.core.fnbui.liteorders.LiteAppOrderCashRecorder
import com.garnevel.core.model.isPlaceholder

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Records a lite-mode cash settlement against the current till, then triggers a drain. */
class LiteOrderCashRecorder(
    private val container: AppContainer,
) : LiteAppOrderCashRecorder {

    override suspend fun record(order: LiteAppOrder, tendered: BigDecimal) {
        val till = container.currentTill
        // A placeholder till throws before anything is built or saved.
        if (till.isPlaceholder()) throw IllegalStateException("NoCashTill")
        val movement = LiteAppOrderCash.movement(
            order, till.salesTillId, till.cashierId, till.cashier,
        )
        withContext(Dispatchers.IO) { CashMovementSaver(container, movement).save() }
        // Reached only if the save did not throw.
        container.triggerDrain()
    }
}
