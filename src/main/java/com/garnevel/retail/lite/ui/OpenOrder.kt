package com.garnevel.retail.lite.ui

import com.garnevel.retail.lite.apporders.AppOrdersHub
import java.util.UUID

/**
 * Opening an order reports it as opened to the hub (when an id is known),
 * clears the current notice and refreshes the orders.
 */
suspend fun AppOrdersHub.openOrder(id: UUID?) {
    // A null id skips opened, but the notice is still cleared and refreshed.
    if (id != null) opened(id)
    clearNotice()
    refresh()
}
