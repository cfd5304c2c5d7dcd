/*
 * Loads the full shop order for a counter order by looking up its id.
 */
package com.garnevel.core.khaimedia

internal suspend fun counterOrderToolsResult(
    api: MediaApi,
    order: CounterMediaOrder,
): OrderMedia = api.shopOrder(order.id)
