package com.garnevel.core.data

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonMappingException
import com.garnevel.core.data.db.PharmacyMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.PatientConsent
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Local store of patients' informed-consent records. Records are only ever
 * inserted, so the store applies its own write + drain/mark-drained cycle and
 * never upserts or deletes an existing record.
 *
 * A patient can therefore have several consent rows; [forCustomer] returns them all.
 */
class PatientConsentStore(db: GarneVelDatabase) {
    private val q = db.pharmacyMirrorQueries

    /** Append a consent record (never rewritten). */
    @Throws(JsonProcessingException::class)
    fun insert(consent: PatientConsent) {
        // Unlike the other stores, nothing is caught here. Encoding and database errors reach the
        // caller, and the record may not have been stored.
        q.insertPatientConsent(
            id = consent.patientConsentId.toString(),
            customerId = consent.customerId.toString(),
            json = JsonCodec.encodePatientConsent(consent),
        )
    }

    /** The patient's consent records (all). Empty if none. */
    @Throws(JsonMappingException::class)
    fun forCustomer(customerId: UUID): List<PatientConsent> =
        q.selectConsentsForCustomer(customerId.toString())
            .executeAsList().map { JsonCodec.decodePatientConsent(it) }

    // ---- drain support -------------------------------------------------------

    /** Consent records not yet drained, at most [limit]. */
    @Throws(JsonMappingException::class)
    fun pending(limit: Long = 100L): List<PatientConsent> =
        q.selectPendingPatientConsents(limit)
            .executeAsList().map { JsonCodec.decodePatientConsent(it) }

    /** Mark the given consent ids as drained. No-op on empty. */
    fun markDrained(ids: List<UUID>) {
        // Returning early avoids issuing a query with an empty id list.
        if (ids.isEmpty()) return
        // Errors propagate. Call this only after the records were pushed, so a failed push leaves
        // them pending.
        q.markPatientConsentsDrained(ids.map { it.toString() })
    }
}
