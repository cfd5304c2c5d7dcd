/*
 * Room data-access interface for a quick-receive feature. It stores a queued-receipt outbox, a
 * rejected list and a single draft row, plus a cache of connected deliveries and their lines. It
 * also holds three retry outboxes (connected receive, mapping replacement, parcel status), whose
 * rows carry a state, an attempt count and a next-attempt time. Writes that span several tables
 * are grouped in @Transaction default methods, so a receipt, its pending stock and its outbox row
 * change together or not at all. Ready-queries compare next_attempt_at_epoch_millis with a
 * caller-supplied now, and terminal connected states get Long.MAX_VALUE, so those rows are never
 * selected as due again.
 */
package com.garnevel.quickreceive.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult

@Dao
interface QuickReceiveDao {
    /**
     * Oldest first, so rows are read in the order they were created.
     */
    @Query("SELECT * FROM quick_receive_outbox ORDER BY created_at_epoch_millis ASC")
    suspend fun queued(): List<QuickReceiveOutboxEntity>
    /**
     * ABORT makes a key collision throw instead of overwriting the existing queued row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun enqueue(entity: QuickReceiveOutboxEntity)
    /**
     * Counts Queued and Replayed rows only; Legacy rows are counted separately by
     * legacyPendingCount.
     */
    @Query("SELECT COUNT(*) FROM quick_receive_outbox WHERE state IN ('Queued', 'Replayed')") suspend fun pendingCount(): Int
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun recordRejected(entity: QuickReceiveRejectedEntity)
    /**
     * Newest rejection first.
     */
    @Query("SELECT * FROM quick_receive_rejected ORDER BY recorded_at_epoch_millis DESC") suspend fun rejected(): List<QuickReceiveRejectedEntity>
    /**
     * Deleting an id that is not present changes nothing.
     */
    @Query("DELETE FROM quick_receive_outbox WHERE goods_receiving_id = :goodsReceivingId") suspend fun removeQueued(goodsReceivingId: String)
    @Query("SELECT COUNT(*) FROM quick_receive_outbox WHERE state = 'Legacy'") suspend fun legacyPendingCount(): Int
    @Query("DELETE FROM quick_receive_rejected") suspend fun clearRejected()
    /**
     * The default id gives a single draft slot; returns null when no draft has been saved.
     */
    @Query("SELECT * FROM quick_receive_draft WHERE id = :id") suspend fun loadDraft(id: String = "active"): QuickReceiveDraftEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveDraft(entity: QuickReceiveDraftEntity)
    @Query("DELETE FROM quick_receive_draft WHERE id = :id") suspend fun clearDraft(id: String = "active")

    /**
     * COALESCE turns a NULL payload into 0, but the result is still null when no draft row exists.
     */
    @Query("SELECT COALESCE(LENGTH(payload), 0) FROM quick_receive_draft WHERE id = :id") suspend fun draftPayloadBytes(id: String = "active"): Long?
    @Query("SELECT substr(payload, :start, :length) FROM quick_receive_draft WHERE id = :id") suspend fun draftPayloadSlice(start: Long, length: Int, id: String = "active"): ByteArray?

    @Query("SELECT * FROM connected_deliveries WHERE account_no = :accountNo AND connection_id = :connectionId ORDER BY updated_at_utc DESC") suspend fun connectedDeliveries(accountNo: String, connectionId: String): List<ConnectedDeliveryEntity>
    /**
     * Same ordering as connectedDeliveries, but it spans every connection of the account.
     */
    @Query("SELECT * FROM connected_deliveries WHERE account_no = :accountNo ORDER BY updated_at_utc DESC") suspend fun allReceivableConnectedDeliveries(accountNo: String): List<ConnectedDeliveryEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertConnectedDelivery(entity: ConnectedDeliveryEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertConnectedDeliveryLines(entities: List<ConnectedDeliveryLineEntity>)
    /**
     * Removes every line of one delivery; cacheConnectedDelivery calls it before reinserting
     * lines.
     */
    @Query("DELETE FROM connected_delivery_lines WHERE account_no = :accountNo AND connection_id = :connectionId AND delivery_id = :deliveryId") suspend fun deleteConnectedDeliveryLines(accountNo: String, connectionId: String, deliveryId: String)
    /**
     * Matches on delivery_key as well as all three ids; returns null when any of them differs.
     */
    @Query("SELECT * FROM connected_deliveries WHERE delivery_key = :deliveryKey AND account_no = :accountNo AND connection_id = :connectionId AND delivery_id = :deliveryId LIMIT 1") suspend fun connectedDelivery(deliveryKey: String, accountNo: String, connectionId: String, deliveryId: String): ConnectedDeliveryEntity?
    @Query("SELECT * FROM connected_delivery_lines WHERE account_no = :accountNo AND connection_id = :connectionId AND delivery_id = :deliveryId ORDER BY delivery_line_id") suspend fun connectedDeliveryLines(accountNo: String, connectionId: String, deliveryId: String): List<ConnectedDeliveryLineEntity>
    @Query("SELECT * FROM connected_delivery_lines WHERE account_no = :accountNo AND connection_id = :connectionId AND delivery_id = :deliveryId AND delivery_line_id = :deliveryLineId LIMIT 1") suspend fun connectedDeliveryLine(accountNo: String, connectionId: String, deliveryId: String, deliveryLineId: String): ConnectedDeliveryLineEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertConnectedReceiptDraft(entity: ConnectedReceiptDraftEntity)
    @Query("SELECT * FROM connected_receipt_drafts WHERE account_no = :accountNo AND connection_id = :connectionId AND delivery_id = :deliveryId LIMIT 1") suspend fun connectedReceiptDraft(accountNo: String, connectionId: String, deliveryId: String): ConnectedReceiptDraftEntity?
    @Query("DELETE FROM connected_receipt_drafts WHERE account_no = :accountNo AND connection_id = :connectionId AND delivery_id = :deliveryId") suspend fun deleteConnectedReceiptDraft(accountNo: String, connectionId: String, deliveryId: String)
    @Query("SELECT * FROM connected_product_mappings WHERE mapping_key = :mappingKey LIMIT 1") suspend fun connectedMapping(mappingKey: String): ConnectedProductMappingEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertConnectedMapping(entity: ConnectedProductMappingEntity)
    @Query("SELECT * FROM connected_pending_stock WHERE account_no = :accountNo ORDER BY updated_at_utc DESC") suspend fun connectedPendingStock(accountNo: String): List<ConnectedPendingStockEntity>
    /**
     * Lines of one delivery ordered by delivery_line_id, matching connectedDeliveryLines.
     */
    @Query("SELECT * FROM connected_pending_stock WHERE account_no = :accountNo AND connection_id = :connectionId AND delivery_id = :deliveryId ORDER BY delivery_line_id") suspend fun connectedPendingStockForDelivery(accountNo: String, connectionId: String, deliveryId: String): List<ConnectedPendingStockEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertConnectedPendingStock(entities: List<ConnectedPendingStockEntity>)
    /**
     * Removes every pending-stock line of the operation at once.
     */
    @Query("DELETE FROM connected_pending_stock WHERE operation_id = :operationId") suspend fun removeConnectedPendingStock(operationId: String)
    /**
     * Touches only the row matching both operation and line id; null productId or movementId
     * overwrites the column with NULL.
     */
    @Query("UPDATE connected_pending_stock SET sync_status = :state, product_id = :productId, stock_movement_id = :movementId WHERE operation_id = :operationId AND delivery_line_id = :lineId") suspend fun updateConnectedPendingLine(operationId: String, lineId: String, state: String, productId: String?, movementId: String?)
    @Query("SELECT * FROM connected_receipts WHERE account_no = :accountNo ORDER BY updated_at_utc DESC") suspend fun connectedReceipts(accountNo: String): List<ConnectedReceiptEntity>
    @Query("SELECT * FROM connected_receipts WHERE operation_id = :operationId LIMIT 1") suspend fun connectedReceipt(operationId: String): ConnectedReceiptEntity?
    @Query("SELECT * FROM connected_receipts WHERE account_no = :accountNo AND connection_id = :connectionId AND delivery_id = :deliveryId AND status != 'RefusedByServer' ORDER BY updated_at_utc DESC LIMIT 1") suspend fun connectedReceiptForDelivery(accountNo: String, connectionId: String, deliveryId: String): ConnectedReceiptEntity?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertConnectedReceipt(entity: ConnectedReceiptEntity)
    /**
     * Every listed column is overwritten. errorCode and collisionBarcode default to null, so
     * callers that omit them clear those columns.
     */
    @Query("UPDATE connected_receipts SET status = :state, receipt_id = :receiptId, goods_receiving_id = :goodsReceivingId, goods_receiving_no = :goodsReceivingNo, error_code = :errorCode, error_message = :error, collision_barcode = :collisionBarcode, synced_at_utc = :syncedAt WHERE operation_id = :operationId") suspend fun updateConnectedReceipt(operationId: String, state: String, receiptId: String?, goodsReceivingId: String?, goodsReceivingNo: String?, error: String?, syncedAt: Long?, errorCode: String? = null, collisionBarcode: String? = null)
    /**
     * Deletes only while the row is still RefusedByServer; receipts in any other state are left
     * alone.
     */
    @Query("DELETE FROM connected_receipts WHERE operation_id = :operationId AND status = 'RefusedByServer'") suspend fun deleteRefusedConnectedReceipt(operationId: String)
    /**
     * ABORT makes a duplicate throw, which rolls back the surrounding transaction in
     * confirmConnectedOffline or journalConnectedOnline.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertConnectedOutbox(entity: ConnectedReceiveOutboxEntity)
    @Query("SELECT * FROM connected_receive_outbox WHERE operation_id = :operationId LIMIT 1") suspend fun connectedOutbox(operationId: String): ConnectedReceiveOutboxEntity?
    @Query("SELECT * FROM connected_receive_outbox WHERE account_no = :accountNo AND state IN ('Pending','Retry') AND next_attempt_at_epoch_millis <= :now ORDER BY created_at_epoch_millis") suspend fun connectedOutboxReady(accountNo: String, now: Long): List<ConnectedReceiveOutboxEntity>
    /**
     * Rewrites state, attempts, next time and error together; an unknown operationId updates
     * nothing.
     */
    @Query("UPDATE connected_receive_outbox SET state = :state, attempts = :attempts, next_attempt_at_epoch_millis = :next, last_error = :error WHERE operation_id = :operationId") suspend fun updateConnectedOutbox(operationId: String, state: String, attempts: Int, next: Long, error: String?)
    @Query("DELETE FROM connected_receive_outbox WHERE operation_id = :operationId AND state = 'RefusedByServer'") suspend fun deleteRefusedConnectedOutbox(operationId: String)
    /**
     * Returns at most the newest Pending or Retry replacement for the aggregate, or null.
     */
    @Query("SELECT * FROM connected_mapping_replacement_outbox WHERE account_no = :accountNo AND aggregate_key = :aggregateKey AND state IN ('Pending','Retry') ORDER BY created_at_epoch_millis DESC LIMIT 1") suspend fun activeConnectedMappingReplacement(accountNo: String, aggregateKey: String): ConnectedMappingReplacementOutboxEntity?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertConnectedMappingReplacementOutbox(entity: ConnectedMappingReplacementOutboxEntity)
    @Query("SELECT * FROM connected_mapping_replacement_outbox WHERE operation_id = :operationId LIMIT 1") suspend fun connectedMappingReplacementOutbox(operationId: String): ConnectedMappingReplacementOutboxEntity?
    @Query("SELECT * FROM connected_mapping_replacement_outbox WHERE account_no = :accountNo AND state IN ('Pending','Retry') AND next_attempt_at_epoch_millis <= :now ORDER BY created_at_epoch_millis") suspend fun connectedMappingReplacementsReady(accountNo: String, now: Long): List<ConnectedMappingReplacementOutboxEntity>
    @Query("UPDATE connected_mapping_replacement_outbox SET state = :state, attempts = :attempts, next_attempt_at_epoch_millis = :next, last_error = :error WHERE operation_id = :operationId") suspend fun updateConnectedMappingReplacementOutbox(operationId: String, state: String, attempts: Int, next: Long, error: String?)

    /**
     * Upserts the header, deletes the old lines, then inserts the new ones, so lines dropped
     * upstream do not linger. A failure in any step rolls back to the previous cache.
     */
    @Transaction suspend fun cacheConnectedDelivery(header: ConnectedDeliveryEntity, lines: List<ConnectedDeliveryLineEntity>) { upsertConnectedDelivery(header); deleteConnectedDeliveryLines(header.accountNo, header.connectionId, header.deliveryId); upsertConnectedDeliveryLines(lines) }
    /**
     * The pending-stock insert is skipped for an empty list. An ABORT conflict on the receipt or
     * the outbox row undoes all three writes.
     */
    @Transaction suspend fun confirmConnectedOffline(receipt: ConnectedReceiptEntity, pending: List<ConnectedPendingStockEntity>, outbox: ConnectedReceiveOutboxEntity) {
        insertConnectedReceipt(receipt); if (pending.isNotEmpty()) insertConnectedPendingStock(pending); insertConnectedOutbox(outbox)
    }
    /**
     * Same as confirmConnectedOffline but with no pending-stock rows.
     */
    @Transaction suspend fun journalConnectedOnline(receipt: ConnectedReceiptEntity, outbox: ConnectedReceiveOutboxEntity) {
        insertConnectedReceipt(receipt); insertConnectedOutbox(outbox)
    }
    /**
     * Marks each returned line Synced with its ids converted to strings, then marks the receipt
     * Synced with errors cleared. The outbox row gets attempts 0 and next Long.MAX_VALUE, so it is
     * no longer due.
     */
    @Transaction suspend fun applyConnectedSuccess(operationId: String, result: ConnectedReceiptSubmitResult, now: Long) {
        result.lines.forEach { updateConnectedPendingLine(operationId, it.deliveryLineId.toString(), "Synced", it.productId?.toString(), it.stockMovementId?.toString()) }
        updateConnectedReceipt(operationId, "Synced", result.receiptId?.toString(), result.goodsReceivingId?.toString(), result.goodsReceivingNo, null, now)
        updateConnectedOutbox(operationId, "Synced", 0, Long.MAX_VALUE, null)
    }
    /**
     * Drops the operation's pending stock, then flags both the receipt and the outbox
     * NeedsAttention with the error. The attempt count is kept and next is set to Long.MAX_VALUE.
     */
    @Transaction suspend fun applyConnectedPermanentFailure(operationId: String, attempts: Int, error: String, errorCode: String? = null, collisionBarcode: String? = null) {
        removeConnectedPendingStock(operationId); updateConnectedReceipt(operationId, "NeedsAttention", null, null, null, error, null, errorCode, collisionBarcode); updateConnectedOutbox(operationId, "NeedsAttention", attempts, Long.MAX_VALUE, error)
    }
    /**
     * The mapping is stored in the same transaction that marks its replacement row Synced.
     */
    @Transaction suspend fun applyConnectedMappingReplacementSuccess(operationId: String, mapping: ConnectedProductMappingEntity) {
        upsertConnectedMapping(mapping); updateConnectedMappingReplacementOutbox(operationId, "Synced", 0, Long.MAX_VALUE, null)
    }
    /**
     * Both deletes apply only while the rows are RefusedByServer; the outbox row is removed before
     * the receipt.
     */
    @Transaction suspend fun discardRefusedConnectedReceipt(operationId: String) {
        deleteRefusedConnectedOutbox(operationId)
        deleteRefusedConnectedReceipt(operationId)
    }

    /**
     * Filters on due time alone, not on state, oldest first.
     */
    @Query("SELECT * FROM parcel_status_outbox WHERE next_attempt_at_epoch_millis <= :now ORDER BY created_at_epoch_millis ASC") suspend fun parcelStatusReady(now: Long): List<ParcelStatusOutboxEntity>
    /**
     * ABORT makes a duplicate key throw instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertParcelStatusOutbox(entity: ParcelStatusOutboxEntity)
    @Query("UPDATE parcel_status_outbox SET state = :state, attempts = :attempts, next_attempt_at_epoch_millis = :next, last_error = :error WHERE operation_id = :operationId") suspend fun updateParcelStatusOutbox(operationId: String, state: String, attempts: Int, next: Long, error: String?)
    /**
     * Removes the row whatever its state.
     */
    @Query("DELETE FROM parcel_status_outbox WHERE operation_id = :operationId") suspend fun deleteParcelStatusOutbox(operationId: String)
    /**
     * Distinct aggregate ids that still have a Pending or Retry parcel status.
     */
    @Query("SELECT DISTINCT aggregate_id FROM parcel_status_outbox WHERE state IN ('Pending', 'Retry')") suspend fun pendingParcelShipmentIds(): List<String>
}
