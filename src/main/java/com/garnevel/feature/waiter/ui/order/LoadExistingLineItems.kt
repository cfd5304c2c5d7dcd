/*
 * Lists line items for tid; null when no client exists or the call fails.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.LineItem
import java.util.UUID

internal suspend fun OrderViewModel.loadExistingLineItems(tid: UUID): List<LineItem>? =
    container.lineItemClient()?.list(tid)?.getOrNull()
