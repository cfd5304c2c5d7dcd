package com.garnevel.core.fnbui

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus

/** One table on the floor plan, joined to its latest session (or a synthetic Available). */
data class FloorTile(
    val table: DiningTable,
    val status: TableSessionStatus,
    val session: TableSession?,
) {
    /** An occupied table (everything but Available / Paid / Cleaning). */
    val isActive: Boolean get() =
        status !in setOf(
            TableSessionStatus.Available,
            TableSessionStatus.Paid,
            TableSessionStatus.Cleaning,
        )
}
