package com.garnevel.service.lite.ui.book

import com.garnevel.feature.service.AppointmentValidationError
import com.garnevel.feature.service.AvailabilityConflict

/** What [WalkInSubmit.submit] did, for the caller to show the right message/screen. */
sealed interface WalkInResult {
    /** Started — a booked walk-in or a sale-only walk-in was started. */
    data object Started : WalkInResult

    /** The planned appointment overlaps existing bookings. */
    data class Clash(val conflicts: List<AvailabilityConflict>) : WalkInResult

    /** The planned appointment failed validation. */
    data class Invalid(val errors: List<AppointmentValidationError>) : WalkInResult

    /** No one is free to serve the walk-in. */
    data object NobodyFree : WalkInResult
}
