package com.garnevel.core.data

import com.garnevel.core.data.db.PharmacyMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.BatchStatus
import com.garnevel.core.model.InventoryLot
import com.garnevel.core.wire.JsonCodec
import java.math.BigDecimal
import java.util.UUID

/**
 * Per-lot inventory mirror.
 *
 * Folding a snapshot's stock figures ([mergeServerQuantities]) and drawing a sale's
 * lots down ([drawDown]) both route through [upsert].
 */
class InventoryLotStore(db: GarneVelDatabase)
{
    private val q = db.pharmacyMirrorQueries

    fun upsert(lot: InventoryLot)
    {
        q.upsertInventoryLot(
            id = lot.inventoryLotId.toString(),
            productId = lot.productId.toString(),
            json = JsonCodec.encodeInventoryLot(lot),
            lotNo = lot.lotNo,
            expiryDate = lot.expiryDate?.toString(),
            batchStatus = lot.batchStatus.name,
            quantity = lot.quantity.toPlainString(),
        )
    }

    fun forProduct(productId: UUID): List<InventoryLot> =
        q.selectLotsForProduct(productId.toString()).executeAsList().map { JsonCodec.decodeInventoryLot(it) }

    fun getById(id: UUID): InventoryLot? =
        q.selectLotById(id.toString()).executeAsOneOrNull()?.let { JsonCodec.decodeInventoryLot(it) }

    /**
     * Subtracts sold quantities from the given lots, clamping at zero. Unknown lots
     * are skipped.
     */
    fun drawDown(quantities: Map<UUID, BigDecimal>)
    {
        if (quantities.isEmpty()) return
        // All lots change in one transaction, so if any write fails, none of the lots is drawn
        // down.
        q.transaction {
            quantities.forEach { (inventoryLotId, sold) ->
                val lot = getById(inventoryLotId) ?: return@forEach
                // Clamps at zero rather than going negative, e.g. a lot of 3 with 5 sold is stored
                // as 0, not -2. Every other field of the lot is kept.
                upsert(lot.copy(quantity = (lot.quantity - sold).max(BigDecimal.ZERO)))
            }
        }
    }

    /**
     * Folds a snapshot's server quantities for [productId] in, and drops lots this
     * till holds for that product in [storeId] that the snapshot did not list.
     *
     * @param storeId the store the snapshot's quantities were scoped to, or null,
     *   in which case nothing is pruned.
     */
    fun mergeServerQuantities(productId: UUID, storeId: UUID?, server: List<ServerLotQuantity>)
    {
        q.transaction {
            // Ids the snapshot listed for this product, gathered so the pruning step below spares
            // them.
            val served = HashSet<UUID>()
            server.filter { it.productId == productId }.forEach { snapshot ->
                served.add(snapshot.inventoryLotId)
                val local = getById(snapshot.inventoryLotId)
                val base = local ?: InventoryLot(
                    inventoryLotId = snapshot.inventoryLotId,
                    productId = productId,
                    storeId = snapshot.storeId,
                )
                upsert(
                    base.copy(
                        lotNo = snapshot.lotNo.ifBlank { local?.lotNo ?: "" },
                        expiryDate = snapshot.expiryDate,
                        quantity = snapshot.quantity,
                        batchStatus = snapshot.batchStatus ?: local?.batchStatus ?: BatchStatus.Active,
                    ),
                )
            }
            // With a null storeId nothing is deleted, and lots of other stores are never touched
            // either way.
            if (storeId != null)
            {
                // This reads after the upserts in the same transaction, so lots just inserted are
                // read here too, and are kept because they are in served.
                forProduct(productId)
                    .filter { it.storeId == storeId && it.inventoryLotId !in served }
                    .forEach { q.deleteLotById(it.inventoryLotId.toString()) }
            }
        }
    }

    /**
     * Replaces one product's whole lot set in a single transaction.
     */
    fun replaceForProduct(productId: UUID, lots: List<InventoryLot>)
    {
        q.transaction {
            // The delete runs before the upserts, so an empty list leaves the product with no
            // lots.
            q.deleteLotsForProduct(productId.toString())
            lots.forEach(::upsert)
        }
    }

    /**
     * Removes lots whose ids are not in [keepIds]. Does nothing unless the snapshot
     * carried the lot table.
     *
     * @return how many lots were pruned.
     */
    fun pruneMissing(keepIds: Collection<UUID>, snapshotHadTable: Boolean): Int
    {
        // A snapshot without the lot table must not count as an empty table, or every lot would be
        // deleted.
        if (!snapshotHadTable) return 0
        // Ids are compared as text, the form they are stored and deleted by.
        val keep = keepIds.mapTo(HashSet()) { it.toString() }
        val stale = q.selectAllLotIds().executeAsList().filterNot { it in keep }
        if (stale.isEmpty()) return 0
        q.transaction { stale.forEach { q.deleteLotById(it) } }
        return stale.size
    }

    fun count(): Long = q.countInventoryLots().executeAsOne()
}
