package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentDeposit
import com.garnevel.core.model.AppointmentDepositKind
import com.garnevel.core.model.AppointmentPolicy
import com.garnevel.core.model.ServiceAppointment
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.UUID

object ServiceDepositRules {

    /** What a booking must hold on account: a fixed figure, else its price's cut. */
    fun required(policy: AppointmentPolicy?, servicePrice: BigDecimal): BigDecimal {
        policy ?: return BigDecimal.ZERO
        if (!policy.requireDeposit) return BigDecimal.ZERO
        // A fixed amount wins over a percentage. A zero or negative figure counts as unset.
        val fixed = policy.depositAmount?.takeIf { it.signum() > 0 }
        val percent = policy.depositPercent?.takeIf { it.signum() > 0 }
        return when {
            fixed != null ->
                fixed.setScale(2, RoundingMode.HALF_EVEN)
            // Example: 33.33 at 15% is 4.9995, which rounds to 5.00.
            percent != null ->
                servicePrice.multiply(percent)
                    .divide(BigDecimal(100), 2, RoundingMode.HALF_EVEN)
            else -> BigDecimal.ZERO
        }
    }

    /** What the house actually holds: the signed sum of the ledger. Never negative. */
    fun held(rows: List<AppointmentDeposit>): BigDecimal =
        rows.fold(BigDecimal.ZERO) { acc, row -> acc + row.signedAmount }.max(BigDecimal.ZERO)

    /**
     * The last flag is true once anything was collected, even if it was later refunded or applied.
     */
    fun standing(
        rows: List<AppointmentDeposit>,
        policy: AppointmentPolicy?,
        servicePrice: BigDecimal
    ): DepositStanding = DepositStanding(
        required(policy, servicePrice),
        held(rows),
        rows.any { it.kind == AppointmentDepositKind.Collected }
    )

    /**
     * What may be countered against a bill: the whole of the hold, capped at
     * the bill itself. Never negative.
     */
    fun applicable(held: BigDecimal, bill: BigDecimal): BigDecimal =
        held.min(bill).max(BigDecimal.ZERO)

    /**
     * One applied-deposit row per ticket, whatever retries happen: the id
     * derives from the ticket, so a re-send carries the same id.
     */
    fun appliedRowId(ticketId: UUID): UUID =
        UUID.nameUUIDFromBytes("appointment-deposit-applied:$ticketId".toByteArray())

    /** A deposit taken at the booking desk. */
    fun collected(
        id: UUID,
        appointment: ServiceAppointment,
        amount: BigDecimal,
        method: String,
        reference: String?,
        collectedByStaffId: UUID?,
        collectedByName: String?,
        at: OffsetDateTime
    ): AppointmentDeposit = AppointmentDeposit(
        appointmentDepositId = id,
        serviceAppointmentId = appointment.serviceAppointmentId,
        customerId = appointment.customerId,
        customerName = appointment.customerName,
        kind = AppointmentDepositKind.Collected,
        amount = amount,
        method = method,
        reference = reference?.takeIf { it.isNotBlank() },
        by = collectedByName,
        occurredAt = at
    )

    /** The deposit countered against a ticket's closing bill; one row per ticket. */
    fun applied(
        appointment: ServiceAppointment,
        amount: BigDecimal,
        ticketId: UUID,
        sourceTicketNumber: String?,
        collectedByStaffId: UUID?,
        collectedByName: String?,
        at: OffsetDateTime
    ): AppointmentDeposit = AppointmentDeposit(
        appointmentDepositId = appliedRowId(ticketId),
        serviceAppointmentId = appointment.serviceAppointmentId,
        customerId = appointment.customerId,
        customerName = appointment.customerName,
        kind = AppointmentDepositKind.Applied,
        amount = amount,
        ticketId = ticketId,
        receiptNo = sourceTicketNumber,
        by = collectedByName,
        occurredAt = at
    )

    /** Money walking out of the hold: cash returned, or kept. */
    fun released(
        id: UUID,
        appointment: ServiceAppointment,
        kind: AppointmentDepositKind,
        amount: BigDecimal,
        method: String?,
        reason: String?,
        collectedByStaffId: UUID?,
        collectedByName: String?,
        at: OffsetDateTime
    ): AppointmentDeposit {
        // Any other kind throws IllegalArgumentException before a row is built.
        require(kind == AppointmentDepositKind.Refunded || kind == AppointmentDepositKind.Forfeited) {
            "A released deposit is refunded or kept"
        }
        // A blank reason is stored as null.
        return AppointmentDeposit(
            appointmentDepositId = id,
            serviceAppointmentId = appointment.serviceAppointmentId,
            customerId = appointment.customerId,
            customerName = appointment.customerName,
            kind = kind,
            amount = amount,
            method = method,
            note = reason?.takeIf { it.isNotBlank() },
            by = collectedByName,
            occurredAt = at
        )
    }
}
