@file:JvmName("WalkInActivationKt")

package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.fnbui.isTakeawayTable
import com.garnevel.core.fnbui.shouldActivateTakeaway
import com.garnevel.core.fnbui.walkInCallNo
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession

/** Restores a walk-in entry's presentation from its table and persisted session: whether it is a
 *  takeaway, and its call-no. */
internal fun walkInStamp(table: DiningTable?, session: TableSession?): WalkInStamp =
    WalkInStamp(
        isTakeaway = table != null && isTakeawayTable(table),
        callNo = walkInCallNo(table, session),
    )

/** The activation gate with the store write injected as [seat]. Returns the result of seating
 *  [table], or null when no activation applies or no table is given. */
internal suspend fun activateWalkIn(
    provisional: Boolean,
    lineCount: Int,
    table: DiningTable?,
    seat: suspend (DiningTable) -> Result<TableSession>,
): Result<TableSession>? {
    // Checked first, so a refused activation returns null without calling seat.
    if (!shouldActivateTakeaway(provisional, lineCount)) return null
    // A null table also returns null, just like a refused activation.
    val takeaway = table ?: return null
    // Exceptions thrown by seat propagate; only its Result carries failures.
    return seat(takeaway)
}
