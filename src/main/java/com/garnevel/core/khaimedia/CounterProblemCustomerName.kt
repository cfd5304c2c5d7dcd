/*
 * Looks up the order named by a problem item's OrderRequestId and returns the CustomerName text
 * from that order's raw data.
 */
package com.garnevel.core.khaimedia

import org.json.JSONObject

internal suspend fun counterProblemCustomerName(api: MediaApi, item: JSONObject): String {
    val order = api.shopOrder(item.mediaText("OrderRequestId"))
    return order.raw.mediaText("CustomerName")
}
