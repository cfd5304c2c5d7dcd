/*
 * Turns raw tables and sessions into what the floor screen shows: zoned floor tables paired with
 * their sessions, and the takeaway table's orders kept apart.
 */
package com.garnevel.feature.waiter.ui.floor

import com.garnevel.core.fnbui.buildFloorZones
import com.garnevel.core.fnbui.floorTables
import com.garnevel.core.fnbui.latestSessionByTable
import com.garnevel.core.fnbui.takeawayDrawer
import com.garnevel.core.fnbui.takeawayTable
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession

/** Partitions [tables] + [sessions] into floor zones + the takeaway drawer. */
fun splitFloor(tables: List<DiningTable>, sessions: List<TableSession>): FloorSplit {
    val takeawayTable = takeawayTable(tables)
    // Zones see only the latest session per table, whereas the takeaway drawer below gets every
    // session of the takeaway table.
    val zones = buildFloorZones(
        floorTables(tables),
        latestSessionByTable(sessions),
    )
    // With no takeaway table the list is empty rather than null, so callers can iterate it without
    // a check.
    val takeaway = takeawayTable?.let { table ->
        takeawayDrawer(sessions.filter { it.diningTableId == table.diningTableId })
    } ?: emptyList()
    return FloorSplit(zones = zones, takeaway = takeaway, takeawayTable = takeawayTable)
}
