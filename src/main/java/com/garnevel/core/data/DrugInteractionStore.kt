package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.DrugInteraction
import com.garnevel.core.wire.JsonCodec

/** Offline store for the drug-interaction knowledge base. */
class DrugInteractionStore(db: GarneVelDatabase) {
    private val q = db.pharmacyMirrorQueries

    /** Failures are swallowed; Unit is returned in their place. */
    fun upsert(i: DrugInteraction): Any = runCatching {
        // The active flag is stored as 1 or 0 beside the payload so active rows can be selected
        // without decoding them.
        q.upsertDrugInteraction(
            id = i.drugInteractionId.toString(),
            json = JsonCodec.encodeDrugInteraction(i),
            isActive = if (i.isActive) 1L else 0L,
        )
    }.getOrDefault(Unit)

    /**
     * A failed query or decode is thrown to the caller, so it is never mistaken for having no
     * active interactions.
     */
    fun active(): List<DrugInteraction> = runCatching {
        q.selectActiveDrugInteractions().executeAsList().map { JsonCodec.decodeDrugInteraction(it) }
    }.getOrThrow()

    /**
     * Reports 0 when the count query fails.
     */
    fun count(): Long = runCatching { q.countDrugInteractions().executeAsOne() }.getOrDefault(0L)
}
