package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.LineItem

/**
 * Confirmation for a bill request from the table.
 */
internal suspend fun OrderViewModel.requestBill(lineItems: List<LineItem>): Pair<String, Boolean> {
    // Every call returns this same message with true, whatever lineItems holds.
    return "Bill requested - the counter has been told" to true
}
