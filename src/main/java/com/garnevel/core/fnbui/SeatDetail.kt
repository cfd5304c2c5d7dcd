/*
 * Holds one table's seating choices: a guest count kept either as a single number or as
 * per-category counts, plus equipment, tags, a note, the waiter and a linked reservation.
 */
package com.garnevel.core.fnbui

import java.util.UUID

data class SeatDetail(
    val patrons: Int = DEFAULT_PATRONS,
    val mode: GuestCountMode = GuestCountMode.Quick,
    val guestCounts: Map<String, Int> = emptyMap(),
    val equipment: Map<String, Int> = emptyMap(),
    val tags: Set<String> = emptySet(),
    val note: String = "",
    val waiterId: UUID? = null,
    val waiterName: String? = null,
    val reservationId: UUID? = null,
) {

    /**
     * Quick mode returns patrons, while Demographics sums guestCounts, so {A:2, B:3} gives 5
     * whatever patrons holds.
     */
    val effectivePatrons: Int
        get() = when (mode) {
            GuestCountMode.Quick -> patrons
            GuestCountMode.Demographics -> guestCounts.values.sum()
        }

    /**
     * A table can be seated only when that count is within 1..99; an empty demographic map sums to
     * 0 and fails.
     */
    val canSeat: Boolean get() = effectivePatrons in MIN_PATRONS..MAX_PATRONS

    val hasSeatingDetail: Boolean
        get() = tags.isNotEmpty() || equipment.isNotEmpty() ||
            guestCounts.isNotEmpty() || note.isNotBlank() || reservationId != null

    companion object {

        const val MIN_PATRONS: Int = 1

        const val MAX_PATRONS: Int = 99

        const val DEFAULT_PATRONS: Int = 2

        val QUICK_TILES: IntRange = MIN_PATRONS..8
    }
}
