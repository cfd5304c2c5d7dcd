/*
 * Both helpers fetch a client from the view model's container on each call and yield null when
 * none exists.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.feature.waiter.net.TableEventType

// Wire calls that tell the host a table or its session changed.
internal suspend fun raiseTableUpdated(model: OrderViewModel, table: DiningTable): Result<Result<Unit>?> =
    runCatching {
        // Thrown exceptions land in the outer Result, and the inner value is the client's own
        // Result.
        model.container.tableEventClient()?.raise(table.storeId, table.diningTableId, TableEventType.TableUpdated)
    }

internal suspend fun updateTableSession(
    model: OrderViewModel,
    session: TableSession,
    updated: TableSession,
): Result<Unit>? =
    model.container.tableSessionClient()?.update(session.tableSessionId, updated)
