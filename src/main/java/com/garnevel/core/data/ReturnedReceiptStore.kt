/*
 * Keeps returned receipts as JSON rows in the returns mirror table. The original receipt id,
 * number and timestamp are stored as separate columns. Its `db` and `sales` are public, so
 * RefundWriter can read originals and write returns in one transaction.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.ReturnsMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

class ReturnedReceiptStore(val db: GarneVelDatabase) {
    private val q: ReturnsMirrorQueries = db.returnsMirrorQueries
    /** Original-receipt lookups are delegated to SalesStore. */
    val sales = SalesStore(db)

    /**
     * Visible only inside this module, and uses the SalesStore created with this store.
     */
    internal fun originalReceipt(id: UUID): Receipt? = sales.receipt(id)

    /**
     * Writes by returnedReceiptId. `receiptId` and `no` go into the columns that `byReceipt` and
     * `idByNo` look up.
     */
    fun upsert(r: ReturnedReceipt): QueryResult<Long> = q.upsertReturnedReceipt(
        r.returnedReceiptId.toString(), JsonCodec.encodeReturnedReceipt(r), r.receiptId.toString(), r.no, r.timestamp.toString(),
    )

    fun getById(id: UUID): ReturnedReceipt? =
        q.selectReturnedReceiptById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeReturnedReceipt)

    /**
     * Returns every earlier return for one original receipt, or an empty list if there are none.
     */
    fun byReceipt(receiptId: UUID): List<ReturnedReceipt> =
        q.selectReturnedReceiptsByReceipt(receiptId.toString()).executeAsList().map(JsonCodec::decodeReturnedReceipt)

    /**
     * Returns at most `limit` rows, 500 by default.
     */
    fun all(limit: Long = 500): List<ReturnedReceipt> =
        q.selectAllReturnedReceipts(limit).executeAsList().map(JsonCodec::decodeReturnedReceipt)

    // Returned-receipt id for a refund No; null when absent or not a valid UUID.
    fun idByNo(no: String): UUID? =
        q.selectReturnedReceiptIdByNo(no).executeAsOneOrNull()?.let { runCatching { UUID.fromString(it) }.getOrNull() }

    fun count(): Long =
        q.countReturnedReceipts().executeAsOne()
}
