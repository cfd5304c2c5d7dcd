/*
 * Pairs a reservation id with its summary text.
 */
package com.garnevel.core.fnbui

import java.util.UUID

data class SeatReservation(
    val reservationId: UUID,
    val summary: String,
)
