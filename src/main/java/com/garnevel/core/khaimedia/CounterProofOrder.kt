/*
 * Loads the full shop order for a counter order by its id.
 */
package com.garnevel.core.khaimedia

internal suspend fun counterProofOrder(api: MediaApi, order: CounterMediaOrder): OrderMedia =
    api.shopOrder(order.id)
