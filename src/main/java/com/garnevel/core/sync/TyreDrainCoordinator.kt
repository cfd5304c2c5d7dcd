package com.garnevel.core.sync

import com.garnevel.core.data.CommissionRecordStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.VehicleStore
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.Vehicle
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.UUID

/**
 * The tyre outbound drain: at most ONE bounded `TerminalSyncBatch` per cycle carrying `Vehicle` +
 * `CommissionRecord` rows.
 *
 * ORDER AND FLAGGING: gather pending rows plus rows already claimed in the outbox → encode →
 * drain → ONLY on an accept acknowledge the claims and mark the sent rows drained.
 */
class TyreDrainCoordinator(
    private val vehicles: VehicleStore,
    private val commissions: CommissionRecordStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
    private val outbox: MessageOutbox,
) {
    /**
     * Drains up to [batchSize] vehicles + commissions, together with rows already claimed in the
     * outbox. A failing pending query contributes no rows instead of aborting the cycle.
     */
    suspend fun drainOnce(batchSize: Long = DEFAULT_BATCH_SIZE): DrainCycleResult {
        val claims = FlaggedDrainClaims(outbox, listOf("Vehicle", "CommissionRecord"), batchSize)
        val claimedVehicles = claims.hydrate("Vehicle") { vehicles.byId(it) }
        val claimedCommissions = claims.hydrate("CommissionRecord") { commissions.byId(it) }

        val vPending = runCatching { vehicles.pending(batchSize) }
            .getOrElse { emptyList() }
        // Claimed rows can also still be pending, so duplicates are dropped by id and the pending
        // copy, listed first, is kept.
        val vRows = (vPending + claimedVehicles).distinctBy(Vehicle::vehicleId)
        val cPending = runCatching { commissions.pending(batchSize) }
            .getOrElse { emptyList() }
        val cRows = (cPending + claimedCommissions).distinctBy(CommissionRecord::commissionRecordId)
        val candidates = vRows.map { "Vehicle" to it.vehicleId.toString() } +
            cRows.map { "CommissionRecord" to it.commissionRecordId.toString() }
        val changedCount = vRows.size + cRows.size
        if (changedCount == 0) {
            // Nothing to send: release any claims that are not part of this cycle.
            claims.refuseOmitted(candidates)
            return DrainCycleResult.Idle
        }

        val bytes = encodeTerminalSyncBatch(
            deviceId = deviceId,
            commissionRecords = cRows,
            vehicles = vRows,
        )
        val outcome = transport.drain(bytes)
        // On a rejection nothing is acknowledged or marked drained, so the same rows are picked up
        // again next cycle.
        if (!outcome.accepted) {
            claims.recordRejection(outcome)
            return DrainCycleResult.Rejected(outcome.httpStatus)
        }
        claims.acknowledgeAccepted(candidates)

        // Accepted — ONLY now mark exactly the drained rows.
        val marked = runCatching {
            vehicles.markDrained(vRows.map { it.vehicleId })
            commissions.markDrained(cRows.map { it.commissionRecordId })
        }
        claims.refuseOmitted(candidates)
        return DrainCycleResult.Progressed(
            drained = if (marked.isSuccess) changedCount else 0,
            pruned = 0,
        )
    }

    /**
     * Drains repeatedly until a cycle is not [DrainCycleResult.Progressed] or drains nothing,
     * bounded by [MAX_CYCLES].
     */
    suspend fun drainAll(batchSize: Long = DEFAULT_BATCH_SIZE): Int {
        var total = 0
        var cycles = 0
        // With the defaults this sends at most 100 batches, each holding up to 100 pending rows
        // per store plus any claimed rows.
        while (cycles < MAX_CYCLES) {
            when (val r = drainOnce(batchSize)) {
                is DrainCycleResult.Progressed -> {
                    total += r.drained
                    // A zero-drain cycle ends the loop so it cannot spin on rows that never leave
                    // the pending set.
                    if (r.drained == 0) return total
                }
                else -> return total
            }
            cycles++
        }
        return total
    }

    companion object {
        const val DEFAULT_BATCH_SIZE = 100L
        const val MAX_CYCLES = 100
    }
}
