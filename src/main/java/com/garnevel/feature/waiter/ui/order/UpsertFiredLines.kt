package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.LineItem
import java.util.UUID

/** Upserts every kitchen-bound line and records its id as persisted. The upsert result is not
 *  checked, so a failed write does not stop the send. */
internal suspend fun OrderViewModel.upsertFiredLines(firedById: Map<UUID, LineItem>) {
    for (line in firedById.values) {
        container.lineItemClient()?.upsert(line, false)
        // The id is recorded even when the client is missing or the upsert fails.
        persistedLineIds.add(line.lineItemId)
    }
}
