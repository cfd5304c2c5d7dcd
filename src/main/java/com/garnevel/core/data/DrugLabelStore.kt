/*
 * Caches drug-label metadata as encoded JSON rows keyed by label id, with the product id stored
 * alongside for lookup. Every operation catches its own failures: upsert returns Unit, forProduct
 * returns null and count returns 0, so a failed call looks the same as having no data.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.DrugLabel
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/** Offline store for cached drug-label metadata. */
class DrugLabelStore(db: GarneVelDatabase) {
    private val q = db.pharmacyMirrorQueries

    /** Failures are swallowed; Unit is returned in their place. */
    fun upsert(label: DrugLabel): Any = runCatching {
        q.upsertDrugLabel(
            id = label.drugLabelId.toString(),
            productId = label.productId.toString(),
            json = JsonCodec.encodeDrugLabel(label),
        )
    }.getOrDefault(Unit)

    fun forProduct(productId: UUID): DrugLabel? = runCatching {
        q.selectDrugLabelForProduct(productId.toString()).executeAsOneOrNull()
            ?.let { JsonCodec.decodeDrugLabel(it) }
    }.getOrNull()

    fun count(): Long = runCatching { q.countDrugLabels().executeAsOne() }.getOrDefault(0L)
}
