package com.garnevel.core.fnbui

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import java.util.UUID

/** Default zone for a table with no explicit [com.garnevel.core.model.DiningTable.location]. */
const val ZONE_MAIN: String = "Main"

/** Zone name shown for takeaway tables (matched by [com.garnevel.core.model.DiningTable.type]). */
const val ZONE_TAKEAWAY: String = "Takeaway"

/**
 * Natural ordering for printable labels such as "2", "10", "A2", "A10", and "B1".
 * Plain string comparison sorts 10 before 2 and A10 before A2.
 */
val TABLE_NUMBER_COMPARATOR: Comparator<String> = Comparator { left, right ->
    val a = tableNumberSortKey(left)
    val b = tableNumberSortKey(right)
    /**
     * The lowercased original is the last tie-break, so "A2" and "A02" share prefix "a" and number
     * 2 but still differ and never compare equal.
     */
    compareValuesBy(
        a,
        b,
        TableNumberSortKey::prefix,
        TableNumberSortKey::number,
        TableNumberSortKey::suffix,
        TableNumberSortKey::original,
    )
}

private val TILE_ORDER: Comparator<FloorTile> = Comparator { left, right ->
    TABLE_NUMBER_COMPARATOR.compare(left.table.no, right.table.no)
}

private val TABLE_NUMBER_PATTERN =
    Regex("""^(.*?)(\d+)(.*)$""")

fun tableNumberSortKey(value: String): TableNumberSortKey {
    val original = value.trim()
    // The lazy prefix means the first digit run is the number: "A10b" gives prefix "a", number 10
    // and suffix "b".
    val match = TABLE_NUMBER_PATTERN.matchEntire(original)
    val prefix =
        match
            ?.groupValues
            ?.get(1)
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?: if (match == null) original.lowercase() else ""
    // A label with no digits, or with digits too long for a Long, gets Long.MAX_VALUE and sorts
    // after the numbered labels that share its prefix.
    return TableNumberSortKey(
        prefix = prefix,
        number = match?.groupValues?.get(2)?.toLongOrNull() ?: Long.MAX_VALUE,
        suffix = match?.groupValues?.get(3)?.lowercase().orEmpty(),
        original = original.lowercase(),
    )
}

/**
 * Raw UI cancellation is valid only for a fresh seating: a seated session with no ticket yet.
 */
fun canCancelSeating(tile: FloorTile): Boolean {
    val session = tile.session ?: return false
    return session.status == TableSessionStatus.Seated && session.ticketId == null
}

/**
 * The most recent session per table by [TableSession.timestamp], dropping any that are
 * [TableSessionStatus.Paid].
 */
fun latestSessionByTable(sessions: List<TableSession>): Map<UUID, TableSession> =
    sessions
        .groupBy { it.diningTableId }
        .mapNotNull { (tableId, list) ->
            val latest = list.maxByOrNull { it.timestamp } ?: return@mapNotNull null
            // When a table's newest session is Paid, the table is dropped rather than falling back
            // to an older session, so it shows as Available.
            if (latest.status == TableSessionStatus.Paid) null else tableId to latest
        }
        .toMap()

/** The zone a table belongs to: explicit [com.garnevel.core.model.DiningTable.location], else takeaway → [ZONE_TAKEAWAY], else [ZONE_MAIN]. */
fun zoneOf(t: DiningTable): String {
    val location = t.location
    return when {
        // An explicit location takes priority, so a takeaway table with a location is placed in
        // that zone.
        !location.isNullOrBlank() -> location
        t.type.equals(ZONE_TAKEAWAY, ignoreCase = true) -> ZONE_TAKEAWAY
        else -> ZONE_MAIN
    }
}

/**
 * Group [tables] into zones, left-joining each to its latest open [TableSession] (by id).
 * Zones sort with [ZONE_TAKEAWAY] last, otherwise alphabetically; tiles within a zone sort by table no.
 */
fun buildFloorZones(tables: List<DiningTable>, latest: Map<UUID, TableSession>): List<FloorZone> {
    val tiles = tables.map { t ->
        val s = latest[t.diningTableId]
        FloorTile(t, s?.status ?: TableSessionStatus.Available, s)
    }
    return tiles
        .groupBy { zoneOf(it.table) }
        .map { (name, group) -> FloorZone(name, group.sortedWith(TILE_ORDER)) }
        .sortedWith(compareBy({ if (it.name == ZONE_TAKEAWAY) 1 else 0 }, { it.name }))
}

/** The party size, shown only while the tile is active. Null hides the line. */
fun tileCovers(tile: FloorTile): Int? = if (tile.isActive) tile.session?.patrons else null

/**
 * True when this tile is one physical booking seated across several joined tables.
 * Empty, placeholder, and paid/cleaning tiles have no current booking to show as joined.
 */
fun tileIsJoined(tile: FloorTile): Boolean = tile.isActive && tile.session?.tableGroupId != null

/** True for an active tile whose status is `Ordered` or `Served`. */
fun tileSentToKitchen(tile: FloorTile): Boolean =
    tile.isActive && tile.status in setOf(TableSessionStatus.Ordered, TableSessionStatus.Served)

/**
 * Ordinals (0, 1, 2, ...) for the visible joined table groups, in order of first appearance.
 */
fun joinGroupOrdinals(zones: List<FloorZone>): Map<UUID, Int> {
    val ordinals = LinkedHashMap<UUID, Int>()
    zones.asSequence()
        .flatMap { zone -> zone.tiles.asSequence() }
        .filter(::tileIsJoined)
        .mapNotNull { tile -> tile.session?.tableGroupId }
        .forEach { groupId ->
            if (groupId !in ordinals) {
                // The map's size before the insert is the next ordinal. Insertion order follows
                // the zone and tile order passed in, so labels are stable only for sorted zones.
                ordinals[groupId] = ordinals.size
            }
        }
    return ordinals
}

/** Spreadsheet-style chip labels: A, B, ..., Z, AA, AB. */
fun joinGroupLabel(ordinal: Int): String {
    if (ordinal < 0) return ""

    var remaining = ordinal
    var suffix = StringBuilder()
    do {
        suffix.append(('A'.code + remaining % 26).toChar())
        // Subtracting 1 makes the labels bijective base 26, so 25 → "Z", 26 → "AA" and 27 → "AB",
        // rather than 26 → "BA".
        remaining = remaining / 26 - 1
    } while (remaining >= 0)
    return suffix.reverse().toString()
}

/** Elapsed as "13m" / "1h 5m"; "" when there's no live, measurable session. */
fun tileElapsed(tile: FloorTile, minutes: Long?): String =
    if (!tile.isActive) "" else minutes?.let(::elapsedShort) ?: ""

fun elapsedShort(minutes: Long): String = when {
    // Anything under a minute, including negative values, shows nothing. 65 gives "1h 5m" and 120
    // gives "2h".
    minutes < 1 -> ""
    minutes < 60 -> "${minutes}m"
    minutes % 60 == 0L -> "${minutes / 60}h"
    else -> "${minutes / 60}h ${minutes % 60}m"
}
