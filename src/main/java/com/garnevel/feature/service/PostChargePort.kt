/*
 * Declares what the orchestrator needs from storage. For balance issuance, appointment completion,
 * commission creation and package redemption it pairs a completion check with an action. It also
 * reads and stores a rebook id keyed by the previous appointment.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.Ticket
import java.time.OffsetDateTime
import java.util.UUID

interface PostChargePort {
    fun packageIssuanceComplete(ticketId: UUID): Boolean
    fun issuePackageBalances(ticket: Ticket)
    fun appointmentCompletionMatches(appointmentId: UUID, ticketId: UUID): Boolean
    fun completeAppointment(appointment: ServiceAppointment)
    fun commissionCreationComplete(ticketId: UUID): Boolean
    fun createCommissions(ticket: Ticket, appointmentId: UUID?, rules: List<CommissionRule>)
    /**
     * Checked per operation id, so each redemption line has its own flag.
     */
    fun packageRedemptionComplete(operationId: UUID): Boolean
    fun redeemPackage(
        request: PackageRedemptionRequest,
        now: OffsetDateTime,
    ): PackageActionResult
    fun rebookId(previousAppointmentId: UUID): UUID?
    fun rememberRebookId(previousAppointmentId: UUID, newAppointmentId: UUID)
}
