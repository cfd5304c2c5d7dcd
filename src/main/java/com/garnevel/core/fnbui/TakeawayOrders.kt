package com.garnevel.core.fnbui

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

/** Table type marking the takeaway container table. */
const val TAKEAWAY_TABLE_TYPE = "Takeaway"

/** Session statuses that count as an open order. */
private val OPEN_STATUSES = setOf(
    TableSessionStatus.Seated,
    TableSessionStatus.Ordered,
    TableSessionStatus.Served,
    TableSessionStatus.CheckRequested,
)

/** The tile/banner label: the Call No. when entered, else a short session fragment. */
fun takeawayLabel(callNo: String?, sessionId: UUID): String =
    if (callNo.isNullOrBlank()) "#" + sessionId.toString().takeLast(4) else callNo

/** True only for the takeaway container, never a dine-in table. */
fun isTakeawayTable(table: DiningTable): Boolean = table.type.equals(TAKEAWAY_TABLE_TYPE, ignoreCase = true)

/** The active takeaway container, or null when there is none. */
fun takeawayTable(tables: List<DiningTable>): DiningTable? =
    tables.firstOrNull { !it.isDiscontinued && isTakeawayTable(it) }

/** The dine-in tables, excluding the takeaway container. */
fun floorTables(tables: List<DiningTable>): List<DiningTable> =
    tables.filterNot(::isTakeawayTable)

/**
 * Project the open takeaway drawer from raw sessions. Keeps only sessions
 * with an open [TableSession.status] and orders them newest-first.
 */
fun takeawayDrawer(
    sessions: List<TableSession>,
    itemCounts: Map<UUID, Int> = emptyMap(),
): List<TakeawayOrder> = sessions
    .filter { it.status in OPEN_STATUSES }
    .sortedByDescending { it.timestamp }
    .map { TakeawayOrder(it, it.callNo?.takeIf { c -> c.isNotBlank() } ?: it.notes, it.ticketId?.let { id -> itemCounts[id] } ?: 0) }

/**
 * Captured call numbers: open and day-list session rows, then settled-order numbers.
 */
fun takeawayCallNos(
    openSessions: List<TableSession>,
    settledCallNos: List<String> = emptyList(),
    daySessions: List<TableSession> = emptyList(),
): List<String?> {
    // Each row uses callNo, else its note. Open rows come before day rows, duplicates are kept,
    // and a row with neither value adds a null.
    val current = (openSessions + daySessions).map { it.callNo ?: it.notes }
    // Settled numbers always follow the session rows, in their given order.
    return current + settledCallNos
}

/**
 * Start of the call-number window: local midnight of [tillDate] in [zone],
 * moved back to [time] when that is earlier.
 */
fun takeawayCallNoWindowStart(tillDate: LocalDate, time: OffsetDateTime?, zone: ZoneId): OffsetDateTime {
    // This is the first valid local time of tillDate in the zone, carrying the offset in force at
    // that instant.
    val floor = tillDate.atStartOfDay(zone).toOffsetDateTime()
    // The earlier instant wins. A time on the previous evening is returned as it is. A null time,
    // or any time after midnight, gives midnight.
    return if (time != null && time.isBefore(floor)) time else floor
}

/**
 * A takeaway session's call number (captured call no., else the note), or null
 * when the table is not the takeaway container or no non-blank value exists.
 */
fun walkInCallNo(table: DiningTable?, session: TableSession?): String? {
    // A null session returns null before the table is checked.
    if (session == null) return null
    if (table == null || !isTakeawayTable(table)) return null
    // A null or blank callNo falls back to the note, which is returned only when it is non-blank.
    return session.callNo?.takeIf { it.isNotBlank() } ?: session.notes?.takeIf { it.isNotBlank() }
}

/** True when a provisional session carries at least one order line. */
fun shouldActivateTakeaway(isProvisional: Boolean, lineCount: Int): Boolean =
    isProvisional && lineCount > 0
