/*
 * Suspending hook that records the cash amount taken for an order.
 */
package com.garnevel.core.fnbui.liteorders

import java.math.BigDecimal

interface LiteAppOrderCashRecorder {
    suspend fun record(order: LiteAppOrder, amount: BigDecimal)
}
