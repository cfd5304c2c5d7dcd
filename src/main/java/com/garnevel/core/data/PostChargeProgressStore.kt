/*
 * Persists, per ticket, which post-charge steps have finished, the last failed step with its
 * error, and a remembered rebook, all in one progress row keyed by the ticket id string. Each
 * write runs in a transaction that first ensures the row exists. That lets callers use complete,
 * fail or rememberRebook in any order without creating the row first. load and incomplete decode
 * rows back into PostChargeProgress.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.ServiceMirrorQueries
import java.util.UUID

class PostChargeProgressStore(private val db: GarneVelDatabase) {
    private val q: ServiceMirrorQueries = db.serviceMirrorQueries

    /**
     * Each step has its own flag-setting query. The when is exhaustive, so adding an enum constant
     * also needs a matching query branch here.
     */
    fun complete(ticketId: UUID, step: PostChargeProgressStep) {
        db.transaction {
            q.ensureServicePostChargeProgress(ticketId.toString())
            when (step) {
                PostChargeProgressStep.IssueBalances -> q.completeIssueBalances(ticketId.toString())
                PostChargeProgressStep.Appointment -> q.completeAppointment(ticketId.toString())
                PostChargeProgressStep.Commissions -> q.completeCommissions(ticketId.toString())
                PostChargeProgressStep.Redemptions -> q.completeRedemptions(ticketId.toString())
            }
        }
    }

    fun fail(ticketId: UUID, step: PostChargeProgressStep, error: String) {
        db.transaction {
            q.ensureServicePostChargeProgress(ticketId.toString())
            // The step is stored by its enum name and read back with valueOf. A renamed constant
            // would make older rows throw on load.
            q.failPostChargeStep(step.name, error, ticketId.toString())
        }
    }

    fun rememberRebook(ticketId: UUID, rebookId: UUID, context: String) {
        db.transaction {
            q.ensureServicePostChargeProgress(ticketId.toString())
            q.rememberPostChargeRebook(rebookId.toString(), context, ticketId.toString())
        }
    }

    /**
     * Returns null when the ticket has no row. Every nonzero flag column counts as completed; for
     * example iss=1, comm=2 and the others 0 give {IssueBalances, Commissions}.
     */
    fun load(ticketId: UUID): PostChargeProgress? = q.selectServicePostChargeProgress(ticketId.toString()) { iss, appt, comm, redeem, failed, error, rebookId, rebookContext ->
        PostChargeProgress(
            completed = buildSet {
                if (iss != 0L) add(PostChargeProgressStep.IssueBalances)
                if (appt != 0L) add(PostChargeProgressStep.Appointment)
                if (comm != 0L) add(PostChargeProgressStep.Commissions)
                if (redeem != 0L) add(PostChargeProgressStep.Redemptions)
            },
            failedStep = failed?.let(PostChargeProgressStep::valueOf),
            lastError = error,
            rebookId = rebookId?.let(UUID::fromString),
            rebookContext = rebookContext,
        )
    }.executeAsOneOrNull()

    /**
     * Which rows count as incomplete is decided by the query. The mapping matches load, with each
     * result paired with its ticket id.
     */
    fun incomplete(): List<Pair<UUID, PostChargeProgress>> = q.selectIncompleteServicePostChargeProgress { id, iss, appt, comm, redeem, failed, error, rebookId, rebookContext ->
        UUID.fromString(id) to PostChargeProgress(
            completed = buildSet {
                if (iss != 0L) add(PostChargeProgressStep.IssueBalances)
                if (appt != 0L) add(PostChargeProgressStep.Appointment)
                if (comm != 0L) add(PostChargeProgressStep.Commissions)
                if (redeem != 0L) add(PostChargeProgressStep.Redemptions)
            },
            failedStep = failed?.let(PostChargeProgressStep::valueOf),
            lastError = error,
            rebookId = rebookId?.let(UUID::fromString),
            rebookContext = rebookContext,
        )
    }.executeAsList()

    /**
     * Removes the ticket's progress row, so a later write recreates it with a fresh row.
     */
    fun delete(ticketId: UUID) = q.deleteServicePostChargeProgress(ticketId.toString())
}
