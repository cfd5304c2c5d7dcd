package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.onlineprint.OnlineChitOutcome
import com.garnevel.core.model.OrderRequest

/**
 * Prints the online-order chit through the injected [printChit] function, wrapping any throw into a
 * failed [Result].
 */
internal fun printChitOutcome(
    order: OrderRequest,
    printChit: (OrderRequest) -> OnlineChitOutcome,
): Result<OnlineChitOutcome> = runCatching { printChit(order) }
