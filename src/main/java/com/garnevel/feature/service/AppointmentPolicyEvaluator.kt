/*
 * Decides whether an appointment action may proceed under an optional policy, for booking,
 * check-in and cancellation. Booking and check-in start from the deposit result of applyDeposit
 * and extend it through copy, so deposit warnings and actions survive later additions.
 * softEnforcement turns a problem into a warning, usually with overrideRequired set, instead of a
 * hard block with allowed set false. A null policy gives a default PolicyEvaluation in every
 * method.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentPolicy
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.ServiceAppointment
import java.time.OffsetDateTime

object AppointmentPolicyEvaluator {
    fun evaluateBooking(
        appointment: ServiceAppointment,
        policy: AppointmentPolicy?,
        softEnforcement: Boolean,
        graceMinutes: Int,
        now: OffsetDateTime,
    ): PolicyEvaluation {
        if (policy == null) return PolicyEvaluation()
        val deposit = policy.applyDeposit(appointment, softEnforcement)
        // isAfter is strict, so a start exactly equal to now counts as past. In soft mode only the
        // warning is added, and allowed stays as the deposit step left it.
        if (!appointment.startTime.isAfter(now)) {
            return if (softEnforcement) {
                deposit.copy(warnings = deposit.warnings + PolicyWarning.PastStartTime)
            } else {
                deposit.copy(
                    allowed = false,
                    warnings = deposit.warnings + PolicyWarning.PastStartTime,
                    requiredActions = deposit.requiredActions + PolicyAction.SelectFutureTimeslot,
                )
            }
        }
        return deposit
    }

    fun evaluateCheckIn(
        appointment: ServiceAppointment,
        policy: AppointmentPolicy?,
        softEnforcement: Boolean,
        graceMinutes: Int,
        now: OffsetDateTime,
    ): PolicyEvaluation {
        if (policy == null) return PolicyEvaluation()
        val deposit = policy.applyDeposit(appointment, softEnforcement)
        // Only Booked or Confirmed appointments can miss the grace period. With start 10:00 and 15
        // grace minutes, now 10:16 flags a no-show, but 10:15 does not, because isBefore is
        // strict.
        if (appointment.status in setOf(AppointmentStatus.Booked, AppointmentStatus.Confirmed) &&
            appointment.startTime.plusMinutes(graceMinutes.toLong()).isBefore(now)
        ) {
            return deposit.copy(
                warnings = deposit.warnings + PolicyWarning.BeyondNoShowGrace,
                suggestedFee = policy.noShowFee,
                overrideRequired = true,
            )
        }
        return deposit
    }

    fun evaluateCancellation(
        appointment: ServiceAppointment,
        policy: AppointmentPolicy?,
        softEnforcement: Boolean,
        graceMinutes: Int,
        now: OffsetDateTime,
    ): PolicyEvaluation {
        // Returns the default evaluation when there is no policy or the policy sets no deadline.
        // This check ignores deposits and softEnforcement.
        val deadlineHours = policy?.cancellationDeadlineHours ?: return PolicyEvaluation()
        // Example: a start at 18:00 with a 24 hour deadline puts the cutoff at 18:00 the day
        // before, and any later moment is past the deadline.
        return if (now.isAfter(appointment.startTime.minusHours(deadlineHours.toLong()))) {
            PolicyEvaluation(
                warnings = listOf(PolicyWarning.PastCancellationDeadline),
                suggestedFee = policy.noShowFee,
                overrideRequired = true,
            )
        } else {
            PolicyEvaluation()
        }
    }

    private fun AppointmentPolicy.applyDeposit(
        appointment: ServiceAppointment,
        softEnforcement: Boolean,
    ): PolicyEvaluation {
        if (!requireDeposit || appointment.depositPaid) return PolicyEvaluation()
        return if (softEnforcement) {
            PolicyEvaluation(
                warnings = listOf(PolicyWarning.DepositRequired),
                requiredDeposit = depositAmount,
                overrideRequired = true,
            )
        } else {
            PolicyEvaluation(
                allowed = false,
                requiredActions = listOf(PolicyAction.DepositRequired),
                requiredDeposit = depositAmount,
            )
        }
    }
}
