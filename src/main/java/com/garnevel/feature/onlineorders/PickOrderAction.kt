/*
 * Binds a pick callback to one order as a no-argument function; invoking it picks that order.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest
import kotlin.jvm.functions.Function0

// Hands [order] to [onPick] when invoked.
internal class PickOrderAction(
    private val onPick: (OrderRequest) -> Unit,
    private val order: OrderRequest,
) : Function0<Unit> {
    override fun invoke() = onPick(order)
}
