/*
 * Every write encodes the claim with JsonCodec and every read decodes the stored JSON, with UUIDs
 * sent to SQL as strings. The ids of a pending batch go back to markDrained to flag those rows.
 */
package com.garnevel.core.data

import com.fasterxml.jackson.core.JsonProcessingException
import com.garnevel.core.data.db.PharmacyMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.InsuranceClaim
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Local insurance-claim store: claims are kept as JSON keyed by claim id and
 * ticket id, read back pending in batches and marked drained once sent.
 */
class InsuranceClaimStore(db: GarneVelDatabase) {

    private val q: PharmacyMirrorQueries = db.pharmacyMirrorQueries

    /**
     * The JSON is built before the insert call, so an encoding failure throws without writing a
     * row.
     */
    @Throws(JsonProcessingException::class)
    fun insert(claim: InsuranceClaim) {
        q.insertInsuranceClaim(
            id = claim.insuranceClaimId.toString(),
            ticketId = claim.ticketId.toString(),
            json = JsonCodec.encodeInsuranceClaim(claim),
        )
    }

    fun forTicket(ticketId: UUID): InsuranceClaim? =
        q.selectClaimForTicket(ticketId.toString()).executeAsOneOrNull()
            ?.let { JsonCodec.decodeInsuranceClaim(it) }

    fun byId(id: UUID): InsuranceClaim? =
        q.selectInsuranceClaimById(id.toString()).executeAsOneOrNull()
            ?.let { JsonCodec.decodeInsuranceClaim(it) }

    /**
     * Returns at most limit claims. Decoding errors are not caught.
     */
    fun pending(limit: Long = 100): List<InsuranceClaim> =
        q.selectPendingInsuranceClaims(limit).executeAsList()
            .map { JsonCodec.decodeInsuranceClaim(it) }

    fun markDrained(ids: List<UUID>) {
        // Returning early on an empty list means the query never runs with an empty id set.
        if (ids.isEmpty()) return
        q.markInsuranceClaimsDrained(ids.map { it.toString() })
    }

    fun count(): Long = q.countInsuranceClaims().executeAsOne()
}
