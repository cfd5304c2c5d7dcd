/*
 * Upserts the reopened item, passing false; null when no line-item client exists.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.LineItem

internal suspend fun OrderViewModel.saveReopened(reopened: LineItem): Result<Unit>? =
    container.lineItemClient()?.upsert(reopened, false)
