package com.garnevel.core.fnbui

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import java.util.UUID

/** Statuses where a table is open and may be merged into a group. */
private val JOINABLE = setOf(
    TableSessionStatus.Seated, TableSessionStatus.Ordered, TableSessionStatus.Served,
)

/**
 * Tables that may be joined onto [primary]'s bill. Pure.
 *
 * [latest] maps table id → its latest session. A table qualifies only when it is
 * not discontinued, not takeaway, not the primary's own table, has a session in an open
 * status, and is ungrouped or already in the primary's group. Returns the candidates in
 * table-number order.
 */
fun joinCandidates(
    tables: List<DiningTable>,
    latest: Map<UUID, TableSession>,
    primary: TableSession,
): List<DiningTable> = tables.asSequence()
    .filter { !it.isDiscontinued }
    .filter { !it.type.equals("Takeaway", ignoreCase = true) }
    .filter { it.diningTableId != primary.diningTableId }
    .filter { t ->
        val s = latest[t.diningTableId] ?: return@filter false
        // When the primary is ungrouped, only ungrouped tables pass, since a null group id matches
        // only null. Tables in any other group never qualify.
        s.status in JOINABLE && (s.tableGroupId == null || s.tableGroupId == primary.tableGroupId)
    }
    .sortedWith { a, b -> TABLE_NUMBER_COMPARATOR.compare(a.no, b.no) }
    .toList()

/**
 * Put [primary] and [members] into [groupId]. Pure: returns the full grouped set, primary first.
 *
 * [primary] is marked [TableSession.isPrimaryTable]; every other member is marked as not
 * primary. The primary is skipped if it also appears in [members].
 */
fun applyJoin(
    primary: TableSession,
    members: List<TableSession>,
    groupId: UUID,
): List<TableSession> =
    listOf(primary.copy(tableGroupId = groupId, isPrimaryTable = true)) +
        members.filter { it.tableSessionId != primary.tableSessionId }
            .map { it.copy(tableGroupId = groupId, isPrimaryTable = false) }

/**
 * Dissolve a group: returns [sessions] with the group id and primary flag cleared.
 */
fun applyUnjoin(sessions: List<TableSession>): List<TableSession> =
    sessions.map { it.copy(tableGroupId = null, isPrimaryTable = null) }

/**
 * The primary session of group [groupId]. Prefers the explicitly flagged primary; falls
 * back to the oldest session in the group. Null when the group has no sessions.
 */
fun groupPrimary(sessions: List<TableSession>, groupId: UUID): TableSession? {
    val group = sessions.filter { it.tableGroupId == groupId }
    // If several sessions carry the primary flag, the first in list order wins. Without a flag,
    // the earliest timestamp wins, and ties go to the earlier entry.
    return group.firstOrNull { it.isPrimaryTable == true }
        ?: group.minByOrNull { it.timestamp }
}
