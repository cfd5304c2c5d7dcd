package com.garnevel.core.data

import com.garnevel.core.data.db.ProductBarcodeMirrorQueries
import com.garnevel.core.data.db.ProductMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Product
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Local-first product catalog. The mirror table stores products as
 * JSON blobs with denormalised scalar columns for filtering and a
 * separate barcode index table for scan lookups.
 */
class ProductStore(db: GarneVelDatabase) {
    private val q: ProductMirrorQueries = db.productMirrorQueries
    private val barcodes: ProductBarcodeMirrorQueries = db.productBarcodeMirrorQueries

    fun upsert(p: Product) {
        // The product row and its barcode index change together. A failure rolls back both.
        q.transaction {
            // The scalar barcode column stays null, so barcode scans resolve only through the
            // index table.
            q.upsert(
                id = p.productId.toString(),
                json = JsonCodec.encodeProduct(p),
                code = p.code,
                sku = p.sku,
                name = p.name,
                changedTimestamp = null,
                isTillControlled = if (p.isTillControlled) 1L else 0L,
            )
            // Replace barcode index for this product.
            barcodes.deleteByProductId(p.productId.toString())
            p.alternateBarcodes.forEach { b ->
                val scan = normalizeScanCode(b.barcode)
                // Scans that are blank after normalising are never indexed. findByScan rejects an
                // empty scan anyway.
                if (scan.isNotEmpty()) {
                    barcodes.insert(scan, p.productId.toString())
                }
            }
        }
    }

    fun getById(id: UUID): Product? =
        q.selectById(id.toString()).executeAsOneOrNull()?.let { JsonCodec.decodeProduct(it) }

    /**
     * Look up a product by any scan: code first, then SKU, then the
     * barcode index. Returns the first match, or null for a blank scan.
     */
    fun findByScan(scanned: String): Product? {
        // This uses the same normalising as upsert, so scans match the stored index keys.
        val norm = normalizeScanCode(scanned)
        if (norm.isEmpty()) return null
        // Code wins over SKU, and SKU over barcode. Only the barcode lookup is wrapped, so any
        // error there, including more than one matching row, counts as no match.
        return q.selectByCode(norm).executeAsOneOrNull()?.let { JsonCodec.decodeProduct(it) }
            ?: q.selectBySku(norm).executeAsOneOrNull()?.let { JsonCodec.decodeProduct(it) }
            ?: runCatching { barcodes.selectProductIdByBarcode(norm).executeAsOneOrNull() }
                .getOrNull()
                ?.let { q.selectById(it).executeAsOneOrNull()?.let(JsonCodec::decodeProduct) }
    }

    /**
     * The default of Long.MAX_VALUE means no practical limit.
     */
    fun all(limit: Long = Long.MAX_VALUE): List<Product> =
        q.selectAll(limit).executeAsList().map { JsonCodec.decodeProduct(it) }

    /**
     * All products flagged as till-controlled in the mirror's
     * `is_till_controlled` column. Returns an empty list if the query
     * or decoding fails.
     */
    fun tillControlled(): List<Product> =
        runCatching {
            q.selectTillControlled().executeAsList().map { JsonCodec.decodeProduct(it) }
        }.getOrDefault(emptyList())

    /** Local search by name or code. */
    fun searchLocal(term: String, limit: Long = 25): List<Product> {
        val t = term.trim()
        if (t.isEmpty()) return emptyList()
        // Escaping makes % and _ in the term match literally.
        return q.searchByNameOrCode(escapeLike(t), limit).executeAsList()
            .map { JsonCodec.decodeProduct(it) }
    }

    /** Escape `LIKE` wildcards and the backslash escape character. */
    private fun escapeLike(term: String): String =
        term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    fun count(): Long = q.countAll().executeAsOne()

    fun remove(id: UUID) {
        q.transaction {
            q.deleteById(id.toString())
            barcodes.deleteByProductId(id.toString())
        }
    }

    /**
     * Remove mirror rows whose ids are not among the ids retained in
     * this sync's snapshot. Skipped when [snapshotRows] is zero or less,
     * so an empty snapshot never wipes the mirror. Rows whose id is not
     * a valid UUID are kept. Returns how many rows were pruned.
     *
     * @param keepIds   product ids confirmed present in the snapshot.
     * @param snapshotRows number of rows in the snapshot (0 → skip).
     */
    fun pruneMissing(keepIds: Collection<UUID>, snapshotRows: Int = keepIds.size): Int {
        // Only snapshotRows guards the prune. With keepIds empty and snapshotRows = 5, every
        // mirror row whose id is a UUID is removed.
        if (snapshotRows <= 0) return 0
        val keep = keepIds.toHashSet()
        val staleIds = q.selectAllIds().executeAsList()
            .filter { id ->
                val uuid = runCatching { UUID.fromString(id) }.getOrNull()
                // Ids that fail to parse as UUIDs are never pruned.
                uuid != null && uuid !in keep
            }
        if (staleIds.isEmpty()) return 0
        q.transaction {
            staleIds.forEach { id ->
                q.deleteById(id)
                // The barcode rows go too, so the index never points at a deleted product.
                barcodes.deleteByProductId(id)
            }
        }
        return staleIds.size
    }
}
