package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.feature.waiter.ui.seat.seatTable

// Seats a walk-in guest at the table, leaving both optional seatTable arguments unset.
internal suspend fun seatWalkIn(model: OrderViewModel, table: DiningTable): Result<TableSession> =
    model.container.seatTable(table, null, null)
