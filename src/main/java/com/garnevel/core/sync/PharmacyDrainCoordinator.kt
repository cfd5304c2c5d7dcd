package com.garnevel.core.sync

import com.garnevel.core.data.ClinicalAlertStore
import com.garnevel.core.data.ComplianceLogStore
import com.garnevel.core.data.DispensedDrugLabelStore
import com.garnevel.core.data.InsuranceClaimStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.PatientClinicalStore
import com.garnevel.core.data.PatientConsentStore
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.UUID

/**
 * Reusable drain coordinator. Each drain cycle encodes all outbox-pending
 * domains (compliance logs, dispensed drug labels, insurance claims, patient
 * allergies, patient consents and, when enabled, clinical alerts) into ONE
 * terminal sync batch built by [encodeTerminalSyncBatch] and hands it to the
 * [DrainTransport].
 */
public class PharmacyDrainCoordinator(

    /** Local store of `complianceLog` rows awaiting drain. */
    private val complianceLogs: ComplianceLogStore,

    /** Local store of `dispensedDrugLabel` rows awaiting drain. */
    private val labels: DispensedDrugLabelStore,

    /** Local store of `insuranceClaim` rows awaiting drain. */
    private val claims: InsuranceClaimStore,

    /** Local store of `patientAllergy` rows awaiting drain. */
    private val clinical: PatientClinicalStore,

    /** The transport the encoded batch is handed to. */
    private val transport: DrainTransport,

    /** The device's id, stamped into every drain batch. */
    private val deviceId: UUID,

    /**
     * The re-drive ledger. Compliance-log, drug-label and insurance-claim rows
     * flagged here are hydrated by id and unioned with the pending reads, so
     * items left over by an interrupted run are drained again.
     */
    private val outbox: MessageOutbox,

    /**
     * Local store of `patientConsent` rows awaiting drain. Defaults to null,
     * which leaves consent drain inert.
     */
    private val consents: PatientConsentStore? = null,

    /**
     * Local store of `clinicalAlert` rows awaiting drain. Defaults to null,
     * which leaves alert drain inert. Alerts are only read into the batch when
     * [sendClinicalAlerts] is on.
     */
    private val alerts: ClinicalAlertStore? = null,

    /** Gate for the clinical-alert domain — see [DEFAULT_SEND_CLINICAL_ALERTS]. */
    private val sendClinicalAlerts: Boolean = DEFAULT_SEND_CLINICAL_ALERTS,

    ) {

    /**
     * Runs exactly ONE drain cycle over the outbox-pending rows, returning the
     * disposition. The cycle:
     *
     *  * Reads the pending rows of every drain domain.
     *  * If all are empty → [DrainCycleResult.Idle].
     *  * Otherwise → encodes all domains into ONE batch and hands it to [transport]:
     *      * accepted → marks every drained row drained on its own store →
     *        [DrainCycleResult.Progressed] (drained count is 0 if marking failed).
     *      * rejected → marks nothing → [DrainCycleResult.Rejected].
     *  * A failure thrown by [transport] propagates out of this coordinator.
     *
     * @param batchSize the per-domain read bound. Defaults to [DEFAULT_BATCH_SIZE].
     */
    public suspend fun drainOnce(batchSize: Long = DEFAULT_BATCH_SIZE): DrainCycleResult {
        // Rows flagged in the outbox are hydrated by id and merged with the
        // pending reads below.
        val drainClaims = FlaggedDrainClaims(
            outbox = outbox,
            entities = listOf("ComplianceLog", "DispensedDrugLabel", "InsuranceClaim"),
            limit = batchSize,
        )
        // These domain strings must match the drainDomains list above and the keys built into
        // refs, or flagged rows are neither hydrated nor acknowledged.
        val reclaimLogs = drainClaims.hydrate("ComplianceLog") { id ->
            complianceLogs.byId(id)
        }
        val reclaimLabels = drainClaims.hydrate("DispensedDrugLabel") { id ->
            labels.byId(id)
        }
        val reclaimClaims = drainClaims.hydrate(
            "InsuranceClaim"
        ) { id -> claims.byId(id) }
        // Bounded reads: a failing read contributes nothing to this cycle.
        val outboxLogs = runCatching { complianceLogs.pending(batchSize) }
            .getOrElse {
                emptyList()
            }
        // distinctBy keeps the first occurrence, so a row that is both pending and flagged is sent
        // once, as the copy from the pending read.
        val rows = (outboxLogs + reclaimLogs).distinctBy { it.complianceLogId }
        val outboxLabels = runCatching { labels.pending(batchSize) }
            .getOrElse {
                emptyList()
            }
        val ledgerRows = (outboxLabels + reclaimLabels)
            .distinctBy { it.dispensedDrugLabelId }
        val outboxClaims = runCatching { claims.pending(batchSize) }
            .getOrElse {
                emptyList()
            }
        val capturedClaims =
            (outboxClaims + reclaimClaims)
                .distinctBy { it.insuranceClaimId }
        val drainableAllergies = runCatching { clinical.pendingAllergies(batchSize) }
            .getOrElse { emptyList() }
        // A null store contributes an empty list. Unlike the reads above, this read is not wrapped
        // in runCatching, so its failure leaves drainOnce.
        val drainableConsents = consents?.pending(batchSize) ?: emptyList()
        // Pending alerts are only read when [sendClinicalAlerts] is on; otherwise
        // the alert domain contributes nothing to the batch.
        val drainableAlerts = if (sendClinicalAlerts) {
            // Like consents, a failure here is not caught.
            alerts?.pending(batchSize) ?: emptyList()
        } else {
            emptyList()
        }
        // The outbox references of the claimed compliance-log, label and
        // insurance-claim rows in this batch.
        val refs =
            rows.map { "ComplianceLog" to it.complianceLogId.toString() } +
                ledgerRows.map { "DispensedDrugLabel" to it.dispensedDrugLabelId.toString() } +
                capturedClaims.map { "InsuranceClaim" to it.insuranceClaimId.toString() }
        // This is what decides Idle. Flagged rows that hydrate into the first three lists also
        // count.
        val payloadCount =
            rows.size + ledgerRows.size + capturedClaims.size +
                drainableAllergies.size + drainableConsents.size + drainableAlerts.size

        if (payloadCount == 0) {
            // Nothing to drain — still release any outbox flags left over.
            drainClaims.refuseOmitted(refs)
            return DrainCycleResult.Idle
        }

        // ONE batch carrying every drain domain.
        val body = encodeTerminalSyncBatch(
            deviceId = deviceId,
            patientAllergies = drainableAllergies,
            insuranceClaims = capturedClaims,
            complianceLogs = rows,
            dispensedDrugLabels = ledgerRows,
            patientConsents = drainableConsents,
            clinicalAlerts = drainableAlerts,
        )
        // Throws on any transport failure — nothing has been marked drained.
        val outcome = transport.drain(body)
        // Nothing is marked on rejection, so the same rows are read again on the next cycle.
        if (!outcome.accepted) {
            drainClaims.recordRejection(outcome)
            return DrainCycleResult.Rejected(outcome.httpStatus)
        }

        // ACCEPTED — the whole batch landed.
        drainClaims.acknowledgeAccepted(refs)
        // Mark every drained row drained on its own store. A failure here must
        // NOT propagate as a drain failure: the batch already landed.
        val marked = runCatching {
            // The six marks run in order inside one runCatching. If one throws, the stores before
            // it stay marked, the rest are skipped, and the whole cycle reports zero drained.
            complianceLogs.markDrained(rows.map { it.complianceLogId })
            labels.markDrained(ledgerRows.map { it.dispensedDrugLabelId })
            claims.markDrained(capturedClaims.map { it.insuranceClaimId })
            clinical.markAllergiesDrained(drainableAllergies.map { it.patientAllergyId })
            consents?.markDrained(drainableConsents.map { it.patientConsentId })
            alerts?.markDrained(drainableAlerts.map { it.clinicalAlertId })
        }.isSuccess
        // Runs after acknowledgement whether or not marking succeeded.
        drainClaims.refuseOmitted(refs)
        // The count covers all six domains, e.g. 3 logs + 2 labels + 4 allergies gives 9. Only the
        // first three of those appear in refs.
        val drained = if (marked) payloadCount else 0
        // remaining is always 0 here. drainAll stops only on a non-Progressed result or a zero
        // count, not on this field.
        return DrainCycleResult.Progressed(drained = drained, pruned = 0)
    }

    /**
     * Runs [drainOnce] up to [MAX_CYCLES] times back-to-back, returning the
     * total drained. Stops at the first result that is not
     * [DrainCycleResult.Progressed] OR the first one that drained zero.
     *
     * @param batchSize items per domain per cycle, forwarded to each [drainOnce].
     */
    public suspend fun drainAll(batchSize: Long = DEFAULT_BATCH_SIZE): Int {
        var total = 0
        // Chain while progressed; a cycle that landed but marked nothing drained
        // stops the chain, since it would re-send the same rows.
        for (i in 1..MAX_CYCLES) {
            // Each cycle reads up to batchSize pending rows per domain, plus any flagged rows
            // hydrated for the first three domains.
            val c = drainOnce(batchSize)
            if (c !is DrainCycleResult.Progressed) return total       // idle or rejected → stop
            total += c.drained
            if (c.drained == 0) return total                          // landed but nothing marked drained → stop
        }
        // Reached only after MAX_CYCLES cycles in a row drained rows, so pending rows may still
        // remain.
        return total
    }

    public companion object {
        /** The default per-domain read bound. */
        public const val DEFAULT_BATCH_SIZE: Long = 100L

        /** Upper bound on the number of cycles one [drainAll] run chains. */
        public const val MAX_CYCLES: Int = 100

        /** Default of the clinical-alert drain gate. */
        public const val DEFAULT_SEND_CLINICAL_ALERTS: Boolean = true
    }
}
