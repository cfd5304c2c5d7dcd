package com.garnevel.core.data

import com.garnevel.core.data.db.PharmacyMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.PatientAllergy
import com.garnevel.core.model.PatientMedication
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Local store of patients' standing clinical facts (allergies, chronic meds).
 *
 * The store applies its own write + drain/mark-drained cycle. Records are
 * upserted by their [PatientAllergy.patientAllergyId] / [PatientMedication.patientMedicationId]
 * so writing the same record again is idempotent.
 */
class PatientClinicalStore(db: GarneVelDatabase) {
    private val q = db.pharmacyMirrorQueries

    // ---- write ---------------------------------------------------------------

    /** Upsert an allergy. [drained] is false for a locally-entered (to-sync) record. */
    fun upsertAllergy(allergy: PatientAllergy, drained: Boolean = true): Any =
        runCatching {
            // drained = true marks the record as already synced. Only records upserted with false
            // are candidates for pendingAllergies. A failed write returns Unit instead of the
            // query result.
            q.upsertPatientAllergy(
                id = allergy.patientAllergyId.toString(),
                customerId = allergy.customerId.toString(),
                json = JsonCodec.encodePatientAllergy(allergy),
                isActive = if (allergy.isActive) 1L else 0L,
                drained = if (drained) 1L else 0L,
            )
        }.getOrDefault(Unit)

    /** Upsert a chronic medication. */
    fun upsertMedication(medication: PatientMedication): Any =
        runCatching {
            // Medications carry no drained flag, so this store never queues them for draining.
            q.upsertPatientMedication(
                id = medication.patientMedicationId.toString(),
                customerId = medication.customerId.toString(),
                json = JsonCodec.encodePatientMedication(medication),
                isActive = if (medication.isActive) 1L else 0L,
            )
        }.getOrDefault(Unit)

    // ---- read ----------------------------------------------------------------

    fun allergiesFor(customerId: UUID): List<PatientAllergy> =
        runCatching {
            // If the read or any one payload decode fails, the call throws rather than
            // returning an empty list.
            q.selectAllergiesForCustomer(customerId.toString())
                .executeAsList().map { JsonCodec.decodePatientAllergy(it) }
        }.getOrThrow()

    /**
     * A read failure here yields empty, so hasRecordFor reports false when storage is
     * unreadable.
     */
    fun medicationsFor(customerId: UUID): List<PatientMedication> =
        runCatching {
            q.selectMedicationsForCustomer(customerId.toString())
                .executeAsList().map { JsonCodec.decodePatientMedication(it) }
        }.getOrDefault(emptyList())

    // ---- drain support -------------------------------------------------------

    /** Allergies not yet drained, at most [limit]. */
    fun pendingAllergies(limit: Long = 100L): List<PatientAllergy> =
        runCatching {
            // An undecodable pending row is skipped, so the remaining pending rows are still
            // returned.
            q.selectPendingAllergies(limit)
                .executeAsList().mapNotNull { runCatching { JsonCodec.decodePatientAllergy(it) }.getOrNull() }
        }.getOrDefault(emptyList())

    /** Mark the given allergy ids as drained. No-op on empty. */
    fun markAllergiesDrained(ids: List<UUID>) {
        // Returning early avoids issuing a query with an empty id list.
        if (ids.isEmpty()) return
        // A failure here is swallowed. Those allergies stay pending and are returned again, so the
        // drain must tolerate resending them.
        runCatching { q.markAllergiesDrained(ids.map { it.toString() }) }
    }

    /** True if any allergy or medication is stored for the patient. */
    fun hasRecordFor(customerId: UUID): Boolean =
        allergiesFor(customerId).isNotEmpty() || medicationsFor(customerId).isNotEmpty()
}
