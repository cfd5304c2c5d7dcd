/*
 * Sends queue tickets through a drain transport in batches and records which ones drained. Each
 * drainOnce cycle merges pending tickets with ledger-claimed ones, encodes them into one frame,
 * then acknowledges, marks and settles the claims. drainAll repeats cycles until progress stops.
 */
package com.garnevel.core.sync

import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.QueueTicketStore
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.UUID

class QueueTicketDrainCoordinator(
    private val queueTickets: QueueTicketStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
    private val outbox: MessageOutbox,
) {
    suspend fun drainOnce(batchSize: Int = DEFAULT_BATCH_SIZE): DrainCycleResult {
        val claims = FlaggedDrainClaims(outbox, listOf("QueueTicket"), batchSize.toLong())
        val ledgerClaimedTickets =
            claims.hydrate("QueueTicket", queueTickets::byId)
        // A failing pending read counts as no pending tickets, so ledger-claimed tickets can still
        // be sent.
        val pending = runCatching { queueTickets.pending(batchSize) }.getOrDefault(emptyList())
        // For a duplicate id, distinctBy keeps the first occurrence, so the pending copy wins over
        // the ledger copy.
        val tickets = (pending + ledgerClaimedTickets).distinctBy { it.queueTicketId }
        val claimedIds = tickets.map { "QueueTicket" to it.queueTicketId.toString() }
        if (tickets.isEmpty()) {
            claims.refuseOmitted(claimedIds)
            return DrainCycleResult.Idle
        }

        val frame = encodeTerminalSyncBatch(deviceId = deviceId, queueTickets = tickets)
        val outcome = transport.drain(frame)
        // On rejection nothing is marked drained, and the HTTP status is returned.
        if (!outcome.accepted) {
            claims.recordRejection(outcome)
            return DrainCycleResult.Rejected(outcome.httpStatus)
        }
        claims.acknowledgeAccepted(claimedIds)
        // Only tickets still unchanged in the store (or no longer readable) count as drained.
        val drainedTickets = tickets.filter { accepted ->
            runCatching { queueTickets.byId(accepted.queueTicketId) }.getOrNull().let { current ->
                current == null || current == accepted
            }
        }
        val marked =
            runCatching { queueTickets.markDrained(drainedTickets.map { it.queueTicketId }) }.isSuccess
        claims.refuseOmitted(claimedIds)
        // If markDrained throws, the cycle reports zero drained, which also ends drainAll.
        val drained = if (marked) drainedTickets.size else 0
        return DrainCycleResult.Progressed(drained = drained, pruned = 0)
    }

    suspend fun drainAll(batchSize: Int = DEFAULT_BATCH_SIZE): Int {
        var total = 0
        repeat(MAX_CYCLES) {
            val result = drainOnce(batchSize)
            // Stops at the first Idle or Rejected cycle, after a cycle that drained nothing, or
            // after MAX_CYCLES cycles.
            if (result !is DrainCycleResult.Progressed) return total
            total += result.drained
            if (result.drained == 0) return total
        }
        return total
    }

    companion object {
        const val DEFAULT_BATCH_SIZE = 100
        const val MAX_CYCLES = 100
    }
}
