package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.LineItem
import com.garnevel.core.provisioning.kitchenstock.StockLine

/** These lines as stock lines; a line counts as sent only when it is marked sent to the kitchen. */
fun List<LineItem>.toStockLines(): List<StockLine> =
    map { StockLine(it.lineItemId.toString(), it.productId, it.quantity, it.isSentToKitchen == true) }
