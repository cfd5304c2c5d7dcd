package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.DiningTable
import com.garnevel.feature.waiter.net.TableEventType

/** Raises the "order sent to kitchen" table event. Best-effort: any exception is caught and
 *  returned as a failed [Result]. */
internal suspend fun OrderViewModel.raiseOrderSent(table: DiningTable) = runCatching {
    // A missing event client gives a successful null result, not a failure.
    container.tableEventClient()?.raise(table.storeId, table.diningTableId, TableEventType.OrderSentToKitchen)
}
