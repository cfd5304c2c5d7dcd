/*
 * Guards appointment status changes and decides how a selected appointment enters a sale.
 * transition checks the allowed map first. It then requires a reason for Cancelled or NoShow and a
 * usable ticket for Completed. It reports the first failure as an error in
 * AppointmentTransitionOutcome instead of throwing. select does not use the map and relies only on
 * the terminal set and the policy flag.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.ServiceAppointment
import java.util.UUID

object AppointmentTransitionValidator {
    private val terminal = setOf(
        AppointmentStatus.Completed,
        AppointmentStatus.Cancelled,
        AppointmentStatus.NoShow,
    )

    /**
     * Terminal statuses have no key, so getOrDefault yields an empty set for them. NoShow is
     * reachable only from Booked or Confirmed.
     */
    private val allowed: Map<AppointmentStatus, Set<AppointmentStatus>> = mapOf(
        AppointmentStatus.Booked to setOf(
            AppointmentStatus.Confirmed,
            AppointmentStatus.CheckedIn,
            AppointmentStatus.Cancelled,
            AppointmentStatus.NoShow,
        ),
        AppointmentStatus.Confirmed to setOf(
            AppointmentStatus.CheckedIn,
            AppointmentStatus.Cancelled,
            AppointmentStatus.NoShow,
        ),
        AppointmentStatus.CheckedIn to setOf(
            AppointmentStatus.InService,
            AppointmentStatus.Completed,
            AppointmentStatus.Cancelled,
        ),
        AppointmentStatus.InService to setOf(
            AppointmentStatus.Completed,
            AppointmentStatus.Cancelled,
        ),
    )

    fun select(status: AppointmentStatus, policyAllowed: Boolean): SelectionDecision = when {
        status in terminal -> SelectionDecision.Rejected("Terminal appointment cannot enter a sale")
        // Order matters: the terminal check wins first, and the policy flag blocks only Booked or
        // Confirmed. CheckedIn and InService therefore resume even when policyAllowed is false.
        status in setOf(AppointmentStatus.Booked, AppointmentStatus.Confirmed) && !policyAllowed ->
            SelectionDecision.Rejected("Appointment policy blocks check in")
        status in setOf(AppointmentStatus.Booked, AppointmentStatus.Confirmed) -> SelectionDecision.CheckIn
        else -> SelectionDecision.Resume
    }

    fun transition(
        appointment: ServiceAppointment,
        target: AppointmentStatus,
        reason: String? = null,
        ticketId: UUID? = null,
    ): AppointmentTransitionOutcome {
        if (appointment.status in terminal || target !in allowed.getOrDefault(appointment.status, emptySet())) {
            return AppointmentTransitionOutcome(errors = listOf("Illegal transition ${appointment.status} -> $target"))
        }
        if (target in setOf(AppointmentStatus.Cancelled, AppointmentStatus.NoShow) && reason.isNullOrBlank()) {
            return AppointmentTransitionOutcome(errors = listOf("Cancellation reason is required"))
        }
        // Both null and EMPTY_UUID are rejected, so a Completed appointment always carries a real
        // ticket id.
        if (target == AppointmentStatus.Completed && (ticketId == null || ticketId == EMPTY_UUID)) {
            return AppointmentTransitionOutcome(errors = listOf("Completed appointment requires a ticket"))
        }
        return AppointmentTransitionOutcome(
            appointment.copy(
                status = target,
                cancellationReason = reason?.takeIf { target in setOf(AppointmentStatus.Cancelled, AppointmentStatus.NoShow) },
                ticketId = ticketId?.takeIf { target == AppointmentStatus.Completed } ?: appointment.ticketId,
            ),
        )
    }
}
