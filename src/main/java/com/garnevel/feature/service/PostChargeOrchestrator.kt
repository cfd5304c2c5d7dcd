/*
 * Runs the follow-up work after a ticket is charged, using the port to check which parts are
 * already recorded, so a repeated call skips steps marked done. plan reads each completion flag
 * and lists only the unfinished steps, in a fixed order: issue balances, complete appointment,
 * create commissions, redeem packages. execute runs that list and stops when a package redemption
 * is not applied. It then re-reads every flag and builds a rebook context only when all are
 * complete. The rebook id is kept through the port, so later runs for the same appointment reuse
 * it.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentStatus
import java.util.UUID

class PostChargeOrchestrator(
    private val port: PostChargePort,
    private val newId: () -> UUID,
    private val now: () -> java.time.OffsetDateTime,
) {
    /**
     * The order of the checks sets the run order. Example: issuance done, no appointment,
     * commissions not done, and one of two redemptions pending gives [CreateCommissions,
     * RedeemPackages].
     */
    fun plan(request: PostChargeRequest): List<PostChargeStep> = buildList {
        if (!port.packageIssuanceComplete(request.ticket.ticketId)) add(PostChargeStep.IssueBalances)
        request.appointment?.let {
            if (!port.appointmentCompletionMatches(
                    it.serviceAppointmentId,
                    request.ticket.ticketId,
                )
            ) add(PostChargeStep.CompleteAppointment)
        }
        if (!port.commissionCreationComplete(request.ticket.ticketId)) add(PostChargeStep.CreateCommissions)
        if (request.redemptions.any { !port.packageRedemptionComplete(it.operationId) }) add(PostChargeStep.RedeemPackages)
    }

    fun execute(request: PostChargeRequest): PostChargeResult {
        val completed = mutableListOf<PostChargeStep>()
        val packageResults = mutableListOf<PackageActionResult>()

        // The plan is computed once up front, so flags that change while steps run do not add or
        // remove steps.
        for (step in plan(request)) {
            when (step) {
                PostChargeStep.IssueBalances -> port.issuePackageBalances(request.ticket)
                PostChargeStep.CompleteAppointment -> {
                    // plan adds this step only when an appointment exists, so this holds for plans
                    // built here.
                    val appointment = requireNotNull(request.appointment)
                    val completedOutcome = AppointmentTransitionValidator.transition(
                        appointment,
                        AppointmentStatus.Completed,
                        ticketId = request.ticket.ticketId,
                    )
                    // A rejected transition throws with the joined errors, and any steps done
                    // earlier in this call are not returned.
                    require(completedOutcome.accepted) { completedOutcome.errors.joinToString() }
                    port.completeAppointment(requireNotNull(completedOutcome.appointment))
                }
                PostChargeStep.CreateCommissions -> port.createCommissions(
                    request.ticket,
                    request.appointment?.serviceAppointmentId,
                    request.commissionRules,
                )
                PostChargeStep.RedeemPackages -> {
                    // Filtering again by operation id skips redemptions applied in earlier runs,
                    // so each pending one is redeemed once here.
                    val pending = request.redemptions.filter { !port.packageRedemptionComplete(it.operationId) }
                    for (redemption in pending) {
                        packageResults += port.redeemPackage(redemption, now())
                    }
                }
            }
            // When any redemption result is not Applied, the loop ends without recording
            // RedeemPackages as completed.
            if (
                step == PostChargeStep.RedeemPackages &&
                packageResults.any { it !is PackageActionResult.Applied }
            ) {
                break
            }
            completed += step
        }

        // Flags come from the port, not from completed, so work finished in earlier runs also
        // counts.
        val packagesComplete = request.redemptions.all { port.packageRedemptionComplete(it.operationId) }
        val appointment = request.appointment
        // A rebook is offered only once every post-charge step has been recorded as done.
        val rebook = if (
            appointment != null &&
            port.packageIssuanceComplete(request.ticket.ticketId) &&
            port.appointmentCompletionMatches(
                appointment.serviceAppointmentId,
                request.ticket.ticketId,
            ) &&
            port.commissionCreationComplete(request.ticket.ticketId) &&
            packagesComplete
        ) {
            // Example: the first qualifying run finds no stored id, then generates and stores one.
            // A later run for the same appointment returns that stored id.
            val actionId = port.rebookId(appointment.serviceAppointmentId)
                ?: newId().also { port.rememberRebookId(appointment.serviceAppointmentId, it) }
            RebookContext(
                previousAppointmentId = appointment.serviceAppointmentId,
                newAppointmentId = actionId,
                customerId = appointment.customerId,
                customerName = appointment.customerName,
                customerPhone = appointment.customerPhone,
                serviceDefinitionId = appointment.serviceDefinitionId,
                productId = appointment.productId,
                providerId = appointment.employeeId,
            )
        } else {
            null
        }

        // completed lists only the steps that finished in this call, in run order.
        return PostChargeResult(completed, packageResults, rebook)
    }
}
