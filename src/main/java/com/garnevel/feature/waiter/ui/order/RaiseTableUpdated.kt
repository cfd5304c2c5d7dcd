package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.DiningTable
import com.garnevel.feature.waiter.net.TableEventType

/** Raises a `TableUpdated` event for [table]. Best-effort: failures are captured in the
 *  returned result rather than thrown. */
internal suspend fun OrderViewModel.raiseTableUpdated(table: DiningTable): Result<Result<Unit>?> =
    runCatching {
        // Null when no event client exists; a thrown exception becomes the outer failure instead
        // of propagating.
        container.tableEventClient()?.raise(table.storeId, table.diningTableId, TableEventType.TableUpdated)
    }
