/*
 * Provides copy-based update helpers for SeatDetail that clamp each input to its limits, plus
 * filtering and ordering of seating options for the seat sheet.
 */
@file:JvmName("SeatDetailKt")

package com.garnevel.core.fnbui

import com.garnevel.core.model.SeatingOption
import com.garnevel.core.model.SeatingOptionKind
import java.util.UUID

fun SeatDetail.withPatrons(n: Int): SeatDetail = copy(
    patrons = n.coerceIn(SeatDetail.MIN_PATRONS, SeatDetail.MAX_PATRONS),
)

fun SeatDetail.withMode(next: GuestCountMode, categories: List<String>): SeatDetail {
    // Choosing the current mode returns the same instance, so counts are not reseeded or
    // collapsed.
    if (next == mode) return this
    return if (next == GuestCountMode.Demographics) {
        // Seed the first configured category with the quick count so the demographic entry isn't
        // empty.
        val first = categories.firstOrNull()
        copy(mode = next, guestCounts = if (first != null) mapOf(first to patrons) else emptyMap())
    } else {
        // Demographics → Quick collapses to the category total (at least 1).
        copy(mode = next, patrons = guestCounts.values.sum().coerceAtLeast(SeatDetail.MIN_PATRONS))
    }
}

fun SeatDetail.withCategory(name: String, count: Int): SeatDetail {
    // Counts clamp to 0..99 and a zero removes the key, so a count of 150 stores 99 and a count of
    // 0 drops the category.
    val c = count.coerceIn(0, SeatDetail.MAX_PATRONS)
    return copy(guestCounts = if (c == 0) guestCounts - name else guestCounts + (name to c))
}

fun SeatDetail.withEquipment(name: String, count: Int): SeatDetail {
    // Equipment follows the same rule, with a ceiling of MAX_EQUIPMENT.
    val c = count.coerceIn(0, MAX_EQUIPMENT)
    return copy(equipment = if (c == 0) equipment - name else equipment + (name to c))
}

fun SeatDetail.toggleTag(name: String): SeatDetail =
    copy(tags = if (name in tags) tags - name else tags + name)

fun SeatDetail.withNote(text: String): SeatDetail = copy(note = text.take(MAX_NOTE))

fun SeatDetail.withWaiter(id: UUID?, name: String?): SeatDetail = copy(
    waiterId = id,
    waiterName = name?.takeIf { it.isNotBlank() },
)

fun SeatDetail.withoutReservation(): SeatDetail = copy(reservationId = null)

fun List<SeatingOption>.forSeatSheet(storeId: UUID?, kind: SeatingOptionKind): List<SeatingOption> =
    asSequence()
        .filter { it.kind == kind }
        .filter { !it.isDiscontinued }
        .filter { it.storeId == null || storeId == null || it.storeId == storeId }
        .sortedWith(compareBy({ it.sortOrder }, { it.name }))
        .toList()

fun List<SeatingOption>.guestCategoryNames(storeId: UUID?): List<String> =
    forSeatSheet(storeId, SeatingOptionKind.GuestCategory).map { it.name }

const val MAX_EQUIPMENT: Int = 20

const val MAX_NOTE: Int = 500
