/*
 * Fetches the current store's dining tables through the given client, yielding null when the call
 * fails.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.DiningTable
import com.garnevel.feature.waiter.net.DiningTableClient

internal suspend fun OrderViewModel.openMoveAll(client: DiningTableClient): List<DiningTable>? =
    client.list(container.requestContext.storeId).getOrNull()
