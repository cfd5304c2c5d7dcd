/*
 * Pushes locally pending service-sync rows to the cloud in one batch per call and records the
 * result on each source store. drainOnce merges the rows each store reports as pending with rows
 * claimed through the message outbox, encodes them with the device id and hands the payload to the
 * transport. On acceptance, the outbox claims are acknowledged before any local row is marked
 * drained. On rejection or a local accounting fault, the balance and appointment snapshots are
 * marked failed so a later cycle requeues them. Wallet entries and deposits take part only when
 * their stores are supplied.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.core.JsonProcessingException
import com.garnevel.core.data.AppointmentDepositStore
import com.garnevel.core.data.CommissionRecordStore
import com.garnevel.core.data.CustomerPackageBalanceStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.PackageWalletEntryStore
import com.garnevel.core.data.ServiceAppointmentStore
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.time.OffsetDateTime
import java.util.UUID

class ServiceDrainCoordinator(
    private val appointments: ServiceAppointmentStore,
    private val balances: CustomerPackageBalanceStore,
    private val commissions: CommissionRecordStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
    private val outbox: MessageOutbox,
    private val walletEntries: PackageWalletEntryStore? = null,
    private val deposits: AppointmentDepositStore? = null,
) {
    /**
     * Runs one drain cycle and returns Idle when nothing is queued, Rejected with the HTTP status,
     * or Progressed with the settled row count; encoding may throw JsonProcessingException before
     * anything is sent.
     */
    @Throws(JsonProcessingException::class)
    suspend fun drainOnce(batchSize: Long = DEFAULT_BATCH_SIZE): DrainCycleResult {
        // Rows a prior cycle marked failed are re-offered in this cycle.
        balances.requeueFailed()
        appointments.requeueFailed()
        // Rows claimed through the outbox for these entity types are hydrated from their stores.
        val claims = FlaggedDrainClaims(
            outbox,
            listOf("CustomerPackageBalance", "ServiceAppointment", "CommissionRecord"),
            batchSize,
        )
        val claimedBalances = claims.hydrate(
            "CustomerPackageBalance",
            balances::byId,
        )
        val claimedAppointments = claims.hydrate(
            "ServiceAppointment",
            appointments::byId,
        )
        val claimedCommissions = claims.hydrate(
            "CommissionRecord",
            commissions::byId,
        )
        val pendingBalances = balances.pendingSnapshots(batchSize)
        val pendingAppointments = appointments.pendingSnapshots(batchSize)
        // distinctBy keeps the first occurrence, so a balance that is both pending and claimed is
        // sent once, as its pending snapshot's copy; the same holds for appointments and
        // commissions below.
        val balancesBatch = (pendingBalances.map { it.value } + claimedBalances)
            .distinctBy { it.customerPackageBalanceId }
        val appointmentsBatch = (pendingAppointments.map { it.value } + claimedAppointments)
            .distinctBy { it.serviceAppointmentId }
        val commissionsBatch = (commissions.pending(batchSize) + claimedCommissions)
            .distinctBy { it.commissionRecordId }
        // A null wallet or deposit store yields an empty list here, and the safe calls further
        // down then skip marking those rows.
        val walletBatch = walletEntries?.pending(batchSize).orEmpty()
        val depositBatch = deposits?.pending(batchSize).orEmpty()
        // Only the three outbox-backed types are listed, so wallet entries and deposits never pass
        // through claim acknowledgement or refusal.
        val claimedIds = (balancesBatch.map { "CustomerPackageBalance" to it.customerPackageBalanceId.toString() } +
            appointmentsBatch.map { "ServiceAppointment" to it.serviceAppointmentId.toString() } +
            commissionsBatch.map { "CommissionRecord" to it.commissionRecordId.toString() })
        val claimedCount = balancesBatch.size + appointmentsBatch.size + commissionsBatch.size + walletBatch.size + depositBatch.size
        // Nothing is sent when every batch is empty, but the claims still get their refuseOmitted
        // call before Idle is returned.
        if (claimedCount == 0) {
            claims.refuseOmitted(claimedIds)
            return DrainCycleResult.Idle
        }

        val outcome = transport.drain(
            encodeTerminalSyncBatch(
                deviceId = deviceId,
                commissionRecords = commissionsBatch,
                customerPackageBalances = balancesBatch,
                serviceAppointments = appointmentsBatch,
                packageWalletEntries = walletBatch,
                appointmentDeposits = depositBatch,
            ),
        )
        if (!outcome.accepted) {
            claims.recordRejection(outcome)
            val reason = "Terminal service sync rejected with HTTP ${outcome.httpStatus}"
            // Only the pending balance and appointment snapshots are marked failed; the
            // requeueFailed calls at the top of the next cycle re-offer them.
            balances.markFailed(pendingBalances, reason)
            appointments.markFailed(pendingAppointments, reason)
            return DrainCycleResult.Rejected(outcome.httpStatus)
        }

        claims.acknowledgeAccepted(claimedIds)
        val drainedAt = OffsetDateTime.now()
        // Once the cloud has accepted, a local mark-drained fault is reported as
        // progress rather than a rejection — resending is the double-post hazard.
        // Omitted rows are refused in any case, after the accounting path.
        val accounting = runCatching {
            // The count adds what the two snapshot stores report as settled to the full sizes of
            // the other three batches; for example, 3 settled balances, 2 appointments and 1
            // commission give Progressed(6, 0).
            val settledBalances = balances.markDrained(pendingBalances, drainedAt)
            val settledAppointments = appointments.markDrained(pendingAppointments, drainedAt)
            commissions.markDrained(commissionsBatch.map { it.commissionRecordId })
            walletEntries?.markDrained(walletBatch.map { it.packageWalletEntryId })
            deposits?.markDrained(depositBatch.map { it.appointmentDepositId })
            DrainCycleResult.Progressed(
                settledBalances + settledAppointments + commissionsBatch.size +
                    walletBatch.size + depositBatch.size,
                0,
            )
        }.getOrElse { error ->
            val reason = "Accepted service sync could not be marked drained: ${error.message ?: error::class.simpleName}"
            balances.markFailed(pendingBalances, reason)
            appointments.markFailed(pendingAppointments, reason)
            DrainCycleResult.Progressed(0, 0)
        }
        claims.refuseOmitted(claimedIds)
        return accounting
    }

    companion object {
        /**
         * Each store query and the outbox claim apply this limit separately, so one encoded batch
         * can hold more rows than the limit.
         */
        const val DEFAULT_BATCH_SIZE = 100L
    }
}
