package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.provisioning.kitchenstock.StockWarning

/** A stock-warning prompt: the pending [warning] and the [action] it concerns. */
data class StockPrompt(
    val warning: StockWarning,
    val action: HeldStockAction,
)
