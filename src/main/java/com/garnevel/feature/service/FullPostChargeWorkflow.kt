/*
 * Runs the post-charge steps for a charged ticket in a fixed order: issue package balances,
 * complete the appointment and apply its deposit, create commissions, then redeem packages. Each
 * outcome is recorded in the progress store, so a rerun skips steps already marked completed. A
 * failing step stops the chain, and the result then carries no rebook context. Once every progress
 * step is recorded as completed and the request has an appointment, it reloads or builds a rebook
 * context and stores it with its rebook id.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.PostChargeProgressStep
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.Ticket
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * When no deposits implementation is passed, applyToBill does nothing.
 */
class FullPostChargeWorkflow(
    private val packages: FullServicePackageActions,
    private val appointments: FullServiceAppointmentActions,
    private val commissions: FullCommissionActions,
    private val progress: FullPostChargeProgressActions,
    private val newId: () -> UUID,
    private val deposits: FullServiceDepositActions = object : FullServiceDepositActions {
        override suspend fun applyToBill(appointment: ServiceAppointment, ticket: Ticket, receiptNo: String) = Unit
    },
) {
    suspend fun execute(request: PostChargeRequest): PostChargeResult {
        val ticketId = request.ticket.ticketId
        // Steps completed in earlier runs; these are read once, before any step runs.
        val completed = progress.load(ticketId)?.completed.orEmpty()
        val steps = mutableListOf<PostChargeStep>()
        val redemptionResults = mutableListOf<PackageActionResult>()

        // Runs a step unless already recorded as completed; a non-null result or an exception marks it failed.
        suspend fun run(
            name: PostChargeProgressStep,
            updateModel: PostChargeStep?,
            block: suspend () -> String?,
        ): Boolean {
            // Skipped steps count as success but are not added to steps, so steps lists only what
            // this run completed.
            if (completed.contains(name)) return true
            val error = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Uses the message when it is non-blank, otherwise the class name, so an
                // IllegalStateException without a message is recorded as "IllegalStateException".
                e.message?.takeIf(String::isNotBlank) ?: e::class.simpleName.orEmpty()
            }
            if (error != null) {
                progress.fail(ticketId, name, error)
                return false
            }
            progress.complete(ticketId, name)
            updateModel?.let(steps::add)
            return true
        }

        // The || chain short-circuits, so each later step runs only after every earlier one has
        // succeeded or was already complete.
        if (!run(PostChargeProgressStep.IssueBalances, PostChargeStep.IssueBalances) {
                packages.issueFrom(request.ticket, request.receiptNo, request.customerPhone)
                null
            } ||
            !run(
                PostChargeProgressStep.Appointment,
                PostChargeStep.CompleteAppointment.takeIf { request.appointment != null },
            ) {
                // Without an appointment the step still completes, but no model step is added
                // because updateModel is null.
                val appointment = request.appointment ?: return@run null
                // An appointment already completed but tied to another ticket still goes through
                // the validator with this ticketId.
                if (appointment.status != AppointmentStatus.Completed || appointment.ticketId != ticketId) {
                    val completion = AppointmentTransitionValidator.transition(
                        appointment,
                        AppointmentStatus.Completed,
                        ticketId = ticketId,
                    )
                    // The error is "appointment_" followed by the current status name in lower
                    // case.
                    if (!completion.accepted) return@run "appointment_${appointment.status.name.lowercase()}"
                    appointments.save(requireNotNull(completion.appointment))
                }
                // The deposit is applied even when the appointment was already completed for this
                // ticket, using an empty receipt number when none was given.
                deposits.applyToBill(appointment, request.ticket, request.receiptNo.orEmpty())
                null
            } ||
            !run(PostChargeProgressStep.Commissions, PostChargeStep.CreateCommissions) {
                commissions.create(request)
                null
            } ||
            !run(PostChargeProgressStep.Redemptions, PostChargeStep.RedeemPackages) {
                // The loop stops at the first result that is not Applied. Every result up to and
                // including that one is kept in redemptionResults, and an empty redemptions list
                // succeeds.
                var failed: PackageActionResult? = null
                for (redemption in request.redemptions) {
                    val result = packages.redeem(redemption)
                    redemptionResults.add(result)
                    if (result !is PackageActionResult.Applied) {
                        failed = result
                        break
                    }
                }
                failed?.actionableDetail()
            }
        ) return PostChargeResult(steps, redemptionResults, null)

        // Reloaded so that steps completed in earlier runs also count toward the all-steps check.
        val latest = progress.load(ticketId)
        if (latest == null || !latest.completed.containsAll(PostChargeProgressStep.entries)) return PostChargeResult(steps, redemptionResults, null)
        val appointment = request.appointment ?: return PostChargeResult(steps, redemptionResults, null)
        // A context stored by an earlier run is decoded and returned as is, so reruns keep the
        // same rebook id. If decoding yields null, a new context is built.
        latest.rebookContext?.let(RebookContextCodec::decode)?.let {
            return PostChargeResult(steps, redemptionResults, it)
        }
        // Reuses a stored rebookId when there is one; otherwise it draws a fresh id.
        val context = RebookContext(appointment.serviceAppointmentId, latest.rebookId ?: newId(), appointment.customerId, appointment.customerName, appointment.customerPhone, appointment.serviceDefinitionId, appointment.productId, appointment.employeeId)
        // Stored before returning, so the next run for this ticket finds and returns this context.
        progress.rememberRebook(ticketId, context.newAppointmentId, RebookContextCodec.encode(context))
        return PostChargeResult(steps, redemptionResults, context)
    }
}

/** Error detail to show for a package action; empty when it was applied. */
internal fun PackageActionResult.actionableDetail(): String = when (this) {
  is PackageActionResult.PushFailed -> error ?: "service_package_push_failed"
  is PackageActionResult.Stale -> "service_package_stale"
  is PackageActionResult.Expired -> "service_package_expired"
  is PackageActionResult.Exhausted -> "service_package_exhausted"
  is PackageActionResult.Cancelled -> "service_package_cancelled"
  is PackageActionResult.NotFound -> "service_package_not_found"
  is PackageActionResult.Applied -> ""
}
