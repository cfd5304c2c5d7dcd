/*
 * Stores and reads the receiving data of this feature in SQLite through Room: drafts, a legacy
 * outbox and rejected list, cached connected deliveries with their lines, product mappings,
 * connected receipts with pending stock rows, and three retry outboxes. Every write goes either
 * through a per-table insert adapter that replaces conflicting rows or through a single UPDATE or
 * DELETE statement. Every read prepares a statement, binds arguments by 1-based position, maps
 * columns by name into an entity and closes the statement in a finally block. Outbox rows carry
 * state, attemptCount and nextAttemptAtMillis: the ready queries select due rows by state and
 * time, and the update methods write back each attempt's outcome. Multi-step operations such as
 * confirming a receipt run the interface's default bodies inside one Room transaction, so their
 * writes commit or roll back together.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult
import kotlin.reflect.KClass

/**
 * Implements QuickReceiveDao over the one RoomDatabase passed in. Every method borrows a
 * connection through Room's performSuspending or performInTransactionSuspending, so callers never
 * hold a connection themselves. The two booleans given to performSuspending are (read-only,
 * in-transaction): each read passes (true, false) and each insert, update and delete passes
 * (false, true). Reads look columns up by name, so the SELECT * queries still map correctly if
 * table columns are reordered, but a renamed or dropped column makes getColumnIndexOrThrow throw
 * at query time.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class QuickReceiveDao_Impl(
  private val __db: RoomDatabase,
) : QuickReceiveDao {
  /**
   * Backs saveDraft. The draft payload is bound as text, and draftPayloadBytes and
   * draftPayloadSlice later read that same column back as raw bytes, so the byte offsets those
   * methods use refer to exactly what is stored here.
   */
  private val __insertAdapterOfQuickReceiveDraftEntity: EntityInsertAdapter<QuickReceiveDraftEntity> = object : EntityInsertAdapter<QuickReceiveDraftEntity>() {
    // INSERT OR REPLACE: when the new row collides with an existing one on the table's primary key
    // or a unique constraint, SQLite deletes the old row and inserts this one. A second save for
    // the same draft therefore overwrites it instead of failing. The same conflict rule holds for
    // every adapter below.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `receive_drafts` (`id`,`payloadJson`,`updatedAtMillis`) VALUES (?,?,?)"

    // Placeholder positions are 1-based and must follow the column list in createQuery exactly;
    // adding or reordering a column means changing the SQL and these bind calls together, or
    // values land in the wrong column without any error.
    protected override fun bind(statement: SQLiteStatement, entity: QuickReceiveDraftEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.payloadJson)
      statement.bindLong(3, entity.updatedAtMillis)
    }
  }

  /**
   * Backs enqueue. Rows of this table are read oldest first by queued, removed one at a time by
   * removeQueued and counted by pendingCount and legacyPendingCount. A re-enqueue that conflicts
   * with an existing row replaces it together with its createdAtMillis, which can move the entry
   * in queued's order.
   */
  private val __insertAdapterOfQuickReceiveOutboxEntity: EntityInsertAdapter<QuickReceiveOutboxEntity> = object : EntityInsertAdapter<QuickReceiveOutboxEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `receive_outbox` (`goodsReceivingId`,`payloadJson`,`createdAtMillis`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: QuickReceiveOutboxEntity) {
      statement.bindText(1, entity.goodsReceivingId)
      statement.bindText(2, entity.payloadJson)
      statement.bindLong(3, entity.createdAtMillis)
    }
  }

  /**
   * Backs recordRejected. rejected returns these rows newest first by rejectedAtMillis, and
   * clearRejected deletes all of them in one statement.
   */
  private val __insertAdapterOfQuickReceiveRejectedEntity: EntityInsertAdapter<QuickReceiveRejectedEntity> = object : EntityInsertAdapter<QuickReceiveRejectedEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `receive_rejected` (`goodsReceivingId`,`payloadJson`,`supplierName`,`errorCode`,`error`,`rejectedAtMillis`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: QuickReceiveRejectedEntity) {
      statement.bindText(1, entity.goodsReceivingId)
      statement.bindText(2, entity.payloadJson)
      statement.bindText(3, entity.supplierName)
      // errorCode is the only nullable column of this table: a Kotlin null is bound as SQL NULL
      // rather than as text, and rejected turns that NULL back into null through isNull. The other
      // five values are bound unconditionally.
      if (entity.errorCode == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, entity.errorCode)
      }
      statement.bindText(5, entity.error)
      statement.bindLong(6, entity.rejectedAtMillis)
    }
  }

  /**
   * Backs upsertConnectedDelivery and, through it, cacheConnectedDelivery. The three reads over
   * this table filter on accountNo, connectionId, deliveryId, deliveryKey and status and sort on
   * updatedAt, so these columns decide whether and where a cached delivery shows up.
   */
  private val __insertAdapterOfConnectedDeliveryEntity: EntityInsertAdapter<ConnectedDeliveryEntity> = object : EntityInsertAdapter<ConnectedDeliveryEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_deliveries` (`deliveryKey`,`accountNo`,`connectionId`,`deliveryId`,`deliveryRevision`,`deliveryRevisionId`,`status`,`displayName`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConnectedDeliveryEntity) {
      statement.bindText(1, entity.deliveryKey)
      statement.bindText(2, entity.accountNo)
      statement.bindText(3, entity.connectionId)
      statement.bindText(4, entity.deliveryId)
      // deliveryRevision is an integer column; it is read back with getLong in every delivery
      // query, unchanged.
      statement.bindLong(5, entity.deliveryRevision)
      statement.bindText(6, entity.deliveryRevisionId)
      statement.bindText(7, entity.status)
      statement.bindText(8, entity.displayName)
      // updatedAt is bound as text, and both delivery list queries use ORDER BY updatedAt DESC, so
      // the order is that of the stored strings; values written in differing formats would not
      // sort by time.
      statement.bindText(9, entity.updatedAt)
    }
  }

  /**
   * Backs upsertConnectedDeliveryLines, which hands over a whole list; each entity is bound and
   * inserted through this statement in turn, and an empty list writes no row. Lines are read and
   * deleted by (accountNo, connectionId, deliveryId), so those three values must match the
   * delivery they belong to.
   */
  private val __insertAdapterOfConnectedDeliveryLineEntity: EntityInsertAdapter<ConnectedDeliveryLineEntity> = object : EntityInsertAdapter<ConnectedDeliveryLineEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_delivery_lines` (`lineKey`,`deliveryKey`,`accountNo`,`connectionId`,`deliveryId`,`deliveryLineId`,`vendorProductId`,`vendorProductRevision`,`sku`,`barcode`,`name`,`unitName`,`sellingPrice`,`declaredQuantity`,`batchNo`,`expiryDate`,`suggestionsJson`,`vendorBarcodeUnregistered`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConnectedDeliveryLineEntity) {
      statement.bindText(1, entity.lineKey)
      statement.bindText(2, entity.deliveryKey)
      statement.bindText(3, entity.accountNo)
      statement.bindText(4, entity.connectionId)
      statement.bindText(5, entity.deliveryId)
      statement.bindText(6, entity.deliveryLineId)
      statement.bindText(7, entity.vendorProductId)
      statement.bindLong(8, entity.vendorProductRevision)
      statement.bindText(9, entity.sku)
      // barcode, sellingPrice, batchNo and expiryDate are optional: each null is stored as SQL
      // NULL, and both line queries test isNull before getText to return null again.
      if (entity.barcode == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.barcode)
      }
      statement.bindText(11, entity.name)
      statement.bindText(12, entity.unitName)
      if (entity.sellingPrice == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, entity.sellingPrice)
      }
      // declaredQuantity is stored as text rather than a number, so the database does no rounding
      // and returns the string exactly as bound.
      statement.bindText(14, entity.declaredQuantity)
      if (entity.batchNo == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, entity.batchNo)
      }
      if (entity.expiryDate == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, entity.expiryDate)
      }
      statement.bindText(17, entity.suggestionsJson)
      // The flag is stored as 1 for true and 0 for false; the line queries read it with getLong
      // and treat any nonzero value as true.
      val _tmp: Int = if (entity.vendorBarcodeUnregistered) 1 else 0
      statement.bindLong(18, _tmp.toLong())
    }
  }

  /**
   * Backs upsertConnectedMapping and, through the interface,
   * applyConnectedMappingReplacementSuccess. connectedMapping only returns a row whose isActive is
   * 1, so storing a mapping with isActive false under a conflicting key hides it from that lookup
   * while the row itself remains.
   */
  private val __insertAdapterOfConnectedProductMappingEntity: EntityInsertAdapter<ConnectedProductMappingEntity> = object : EntityInsertAdapter<ConnectedProductMappingEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_product_mappings` (`mappingKey`,`accountNo`,`connectionId`,`vendorProductId`,`vendorProductRevision`,`productMappingId`,`productId`,`productCode`,`productName`,`isActive`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConnectedProductMappingEntity) {
      statement.bindText(1, entity.mappingKey)
      statement.bindText(2, entity.accountNo)
      statement.bindText(3, entity.connectionId)
      statement.bindText(4, entity.vendorProductId)
      statement.bindLong(5, entity.vendorProductRevision)
      statement.bindText(6, entity.productMappingId)
      statement.bindText(7, entity.productId)
      statement.bindText(8, entity.productCode)
      statement.bindText(9, entity.productName)
      // isActive becomes 1 or 0 here; connectedMapping compares it with the literal 1, so a row
      // written with false is never returned by that query.
      val _tmp: Int = if (entity.isActive) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      statement.bindLong(11, entity.updatedAtMillis)
    }
  }

  /**
   * Backs upsertConnectedReceiptDraft. connectedReceiptDraft and deleteConnectedReceiptDraft find
   * drafts by (accountNo, connectionId, deliveryId), not by deliveryKey, so a draft is reachable
   * only through that triple.
   */
  private val __insertAdapterOfConnectedReceiptDraftEntity: EntityInsertAdapter<ConnectedReceiptDraftEntity> = object : EntityInsertAdapter<ConnectedReceiptDraftEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_receipt_drafts` (`deliveryKey`,`accountNo`,`connectionId`,`deliveryId`,`payloadJson`,`updatedAtMillis`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConnectedReceiptDraftEntity) {
      statement.bindText(1, entity.deliveryKey)
      statement.bindText(2, entity.accountNo)
      statement.bindText(3, entity.connectionId)
      statement.bindText(4, entity.deliveryId)
      statement.bindText(5, entity.payloadJson)
      statement.bindLong(6, entity.updatedAtMillis)
    }
  }

  /**
   * Backs insertConnectedReceipt and the receipt writes of the transaction methods.
   * updateConnectedReceipt later rewrites only state and the outcome columns, so operationId,
   * accountNo, connectionId, deliveryId, payloadHash, payloadJson and confirmedAtMillis keep the
   * values bound here for the life of the row.
   */
  private val __insertAdapterOfConnectedReceiptEntity: EntityInsertAdapter<ConnectedReceiptEntity> = object : EntityInsertAdapter<ConnectedReceiptEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_receipts` (`operationId`,`accountNo`,`connectionId`,`deliveryId`,`payloadHash`,`payloadJson`,`state`,`receiptId`,`goodsReceivingId`,`goodsReceivingNo`,`error`,`confirmedAtMillis`,`syncedAtMillis`,`errorCode`,`collisionBarcode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConnectedReceiptEntity) {
      statement.bindText(1, entity.operationId)
      statement.bindText(2, entity.accountNo)
      statement.bindText(3, entity.connectionId)
      statement.bindText(4, entity.deliveryId)
      statement.bindText(5, entity.payloadHash)
      statement.bindText(6, entity.payloadJson)
      statement.bindText(7, entity.state)
      // receiptId, goodsReceivingId, goodsReceivingNo, error, errorCode and collisionBarcode are
      // outcome fields; a receipt can be stored with all of them null and have them filled in by
      // updateConnectedReceipt.
      if (entity.receiptId == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, entity.receiptId)
      }
      if (entity.goodsReceivingId == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, entity.goodsReceivingId)
      }
      if (entity.goodsReceivingNo == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.goodsReceivingNo)
      }
      if (entity.error == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, entity.error)
      }
      // confirmedAtMillis is required and is the sort key of connectedReceipts (newest first).
      statement.bindLong(12, entity.confirmedAtMillis)
      // syncedAtMillis is a nullable Long: null is bound as NULL rather than 0, so readers can
      // tell a receipt that has no sync time from one whose sync time is 0.
      if (entity.syncedAtMillis == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, entity.syncedAtMillis)
      }
      if (entity.errorCode == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, entity.errorCode)
      }
      if (entity.collisionBarcode == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, entity.collisionBarcode)
      }
    }
  }

  /**
   * Backs insertConnectedPendingStock, which passes a list bound through this statement one entity
   * at a time. These rows are later selected by accountNo with state 'Pending', updated per
   * (operationId, deliveryLineId) by updateConnectedPendingLine and removed per operationId.
   */
  private val __insertAdapterOfConnectedPendingStockEntity: EntityInsertAdapter<ConnectedPendingStockEntity> = object : EntityInsertAdapter<ConnectedPendingStockEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_pending_stock` (`causationKey`,`accountNo`,`operationId`,`deliveryLineId`,`productId`,`acceptedQuantity`,`stockMovementId`,`state`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConnectedPendingStockEntity) {
      statement.bindText(1, entity.causationKey)
      statement.bindText(2, entity.accountNo)
      statement.bindText(3, entity.operationId)
      statement.bindText(4, entity.deliveryLineId)
      // productId may be null at insert time; updateConnectedPendingLine fills it through
      // COALESCE, which keeps a stored value whenever it is given null.
      if (entity.productId == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, entity.productId)
      }
      // acceptedQuantity is stored as text, so the database does not reformat or round it.
      statement.bindText(6, entity.acceptedQuantity)
      if (entity.stockMovementId == null) {
        statement.bindNull(7)
      } else {
        // stockMovementId may start as NULL; updateConnectedPendingLine overwrites it on every
        // call, null included.
        statement.bindText(7, entity.stockMovementId)
      }
      statement.bindText(8, entity.state)
    }
  }

  /**
   * Backs insertConnectedOutbox. state, attemptCount, nextAttemptAtMillis and error form the retry
   * record: connectedOutboxReady picks rows by state and nextAttemptAtMillis, and
   * updateConnectedOutbox rewrites exactly these four columns after each attempt.
   */
  private val __insertAdapterOfConnectedReceiveOutboxEntity: EntityInsertAdapter<ConnectedReceiveOutboxEntity> = object : EntityInsertAdapter<ConnectedReceiveOutboxEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_receive_outbox` (`operationId`,`accountNo`,`aggregateKey`,`payloadVersion`,`payloadHash`,`payloadJson`,`state`,`attemptCount`,`nextAttemptAtMillis`,`error`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConnectedReceiveOutboxEntity) {
      statement.bindText(1, entity.operationId)
      statement.bindText(2, entity.accountNo)
      statement.bindText(3, entity.aggregateKey)
      // payloadVersion and attemptCount are Kotlin Ints widened to Long for binding; the readers
      // narrow them back with toInt, which returns the original value for anything that was
      // written from an Int.
      statement.bindLong(4, entity.payloadVersion.toLong())
      statement.bindText(5, entity.payloadHash)
      statement.bindText(6, entity.payloadJson)
      statement.bindText(7, entity.state)
      statement.bindLong(8, entity.attemptCount.toLong())
      // connectedOutboxReady tests nextAttemptAtMillis <= now, so a value at or before the
      // caller's clock makes the row due on the next poll.
      statement.bindLong(9, entity.nextAttemptAtMillis)
      if (entity.error == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.error)
      }
      statement.bindLong(11, entity.createdAtMillis)
    }
  }

  /**
   * Same eleven columns and binding order as the connected receive outbox, written to a separate
   * table. Its rows are read by operationId, by (accountNo, aggregateKey) for the oldest active
   * one, and by due time in connectedMappingReplacementsReady;
   * updateConnectedMappingReplacementOutbox rewrites the retry columns.
   */
  private val __insertAdapterOfConnectedMappingReplacementOutboxEntity: EntityInsertAdapter<ConnectedMappingReplacementOutboxEntity> = object : EntityInsertAdapter<ConnectedMappingReplacementOutboxEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_mapping_replacement_outbox` (`operationId`,`accountNo`,`aggregateKey`,`payloadVersion`,`payloadHash`,`payloadJson`,`state`,`attemptCount`,`nextAttemptAtMillis`,`error`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConnectedMappingReplacementOutboxEntity) {
      statement.bindText(1, entity.operationId)
      statement.bindText(2, entity.accountNo)
      statement.bindText(3, entity.aggregateKey)
      statement.bindLong(4, entity.payloadVersion.toLong())
      statement.bindText(5, entity.payloadHash)
      statement.bindText(6, entity.payloadJson)
      statement.bindText(7, entity.state)
      statement.bindLong(8, entity.attemptCount.toLong())
      statement.bindLong(9, entity.nextAttemptAtMillis)
      if (entity.error == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.error)
      }
      statement.bindLong(11, entity.createdAtMillis)
    }
  }

  /**
   * Backs insertParcelStatusOutbox. Unlike the two connected outboxes this table has no accountNo
   * or payloadHash; rows point at a shipment through inboundShipmentId and are selected by state
   * and nextAttemptAtMillis alone, across all accounts.
   */
  private val __insertAdapterOfParcelStatusOutboxEntity: EntityInsertAdapter<ParcelStatusOutboxEntity> = object : EntityInsertAdapter<ParcelStatusOutboxEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `parcel_status_outbox` (`operationId`,`inboundShipmentId`,`payloadJson`,`state`,`attemptCount`,`nextAttemptAtMillis`,`error`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ParcelStatusOutboxEntity) {
      statement.bindText(1, entity.operationId)
      statement.bindText(2, entity.inboundShipmentId)
      statement.bindText(3, entity.payloadJson)
      statement.bindText(4, entity.state)
      statement.bindLong(5, entity.attemptCount.toLong())
      statement.bindLong(6, entity.nextAttemptAtMillis)
      if (entity.error == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, entity.error)
      }
      statement.bindLong(8, entity.createdAtMillis)
    }
  }

  /**
   * Every single-entity write below passes (false, true): not read-only and in a transaction, so
   * each call commits on its own, or becomes part of an outer transaction when one is already
   * open, as inside the transaction methods at the end of this class.
   */
  public override suspend fun saveDraft(entity: QuickReceiveDraftEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuickReceiveDraftEntity.insert(_connection, entity)
  }

  /**
   * Adds or replaces one legacy outbox row; removeQueued takes it out again by goodsReceivingId.
   */
  public override suspend fun enqueue(entity: QuickReceiveOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuickReceiveOutboxEntity.insert(_connection, entity)
  }

  /**
   * Stores one rejected receiving; a later call for a conflicting key replaces the earlier entry
   * instead of adding a second one.
   */
  public override suspend fun recordRejected(entity: QuickReceiveRejectedEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuickReceiveRejectedEntity.insert(_connection, entity)
  }

  /**
   * Writes only the header row. Existing lines of the delivery are untouched;
   * cacheConnectedDelivery is the method that pairs header and lines in one transaction.
   */
  public override suspend fun upsertConnectedDelivery(entity: ConnectedDeliveryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectedDeliveryEntity.insert(_connection, entity)
  }

  /**
   * The whole list is written inside this call's transaction, so if any insert throws none of the
   * list is kept. Lines already stored but absent from the list stay in place; clearing them needs
   * deleteConnectedDeliveryLines first.
   */
  public override suspend fun upsertConnectedDeliveryLines(entities: List<ConnectedDeliveryLineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectedDeliveryLineEntity.insert(_connection, entities)
  }

  /**
   * Stores or replaces one mapping with whatever isActive value the entity carries.
   */
  public override suspend fun upsertConnectedMapping(entity: ConnectedProductMappingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectedProductMappingEntity.insert(_connection, entity)
  }

  /**
   * Stores or replaces the receipt draft of one delivery; deleteConnectedReceiptDraft removes it
   * again.
   */
  public override suspend fun upsertConnectedReceiptDraft(entity: ConnectedReceiptDraftEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectedReceiptDraftEntity.insert(_connection, entity)
  }

  /**
   * Despite the name this uses INSERT OR REPLACE too, so a receipt whose key already exists is
   * replaced, including any outcome fields and syncedAtMillis it had.
   */
  public override suspend fun insertConnectedReceipt(entity: ConnectedReceiptEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectedReceiptEntity.insert(_connection, entity)
  }

  /**
   * Writes all pending rows of the list in one transaction; an empty list writes nothing.
   */
  public override suspend fun insertConnectedPendingStock(entities: List<ConnectedPendingStockEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectedPendingStockEntity.insert(_connection, entities)
  }

  /**
   * Stores or replaces one connected outbox row; a replacement resets its attemptCount and
   * nextAttemptAtMillis to the entity's values.
   */
  public override suspend fun insertConnectedOutbox(entity: ConnectedReceiveOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectedReceiveOutboxEntity.insert(_connection, entity)
  }

  /**
   * Stores or replaces one mapping replacement outbox row.
   */
  public override suspend fun insertConnectedMappingReplacementOutbox(entity: ConnectedMappingReplacementOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConnectedMappingReplacementOutboxEntity.insert(_connection, entity)
  }

  /**
   * Stores or replaces one parcel status outbox row.
   */
  public override suspend fun insertParcelStatusOutbox(entity: ParcelStatusOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfParcelStatusOutboxEntity.insert(_connection, entity)
  }

  /**
   * Returns the draft with the given id, or null when no row matches. step() is called once, so at
   * most one row is read.
   */
  public override suspend fun loadDraft(id: String): QuickReceiveDraftEntity? {
    val _sql: String = "SELECT * FROM receive_drafts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column indexes are resolved by name once, before stepping; a missing column throws here
        // instead of returning wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: QuickReceiveDraftEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _result = QuickReceiveDraftEntity(_tmpId,_tmpPayloadJson,_tmpUpdatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a getter or
        // getColumnIndexOrThrow throws; every query method in this class follows the same pattern.
        _stmt.close()
      }
    }
  }

  /**
   * Measures the stored draft payload in bytes without loading the text into memory, so callers
   * can size the reads they then make with draftPayloadSlice.
   */
  public override suspend fun draftPayloadBytes(id: String): Long? {
    // Casting the text to BLOB makes length count bytes in the database's text encoding instead of
    // characters. With UTF-8 text, 'café' counts 5 bytes though it has 4 characters, because 'é'
    // takes two.
    val _sql: String = "SELECT length(CAST(payloadJson AS BLOB)) FROM receive_drafts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads a byte range of the stored draft payload; start is a 1-based byte offset and length a
   * byte count, both applied by SQLite's substr.
   */
  public override suspend fun draftPayloadSlice(
    start: Long,
    length: Int,
    id: String,
  ): ByteArray? {
    // On a BLOB, substr counts bytes starting at 1. For a 10-byte payload, start 1 with length 4
    // returns bytes 1 to 4; start 9 with length 4 returns only bytes 9 and 10; start 11 returns an
    // empty array, not null. A slice boundary can fall inside a multi-byte character, so slices
    // must be joined before decoding as text.
    val _sql: String = "SELECT substr(CAST(payloadJson AS BLOB), ?, ?) FROM receive_drafts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments are bound in placeholder order, start, then length, then id, which is why id
        // comes last although it is the last parameter of the method as well.
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, length.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        val _result: ByteArray?
        if (_stmt.step()) {
          val _tmp: ByteArray?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // null is returned only when no draft row matches or substr yields NULL; an empty
            // array means the row exists but the range lies past its end.
            _tmp = _stmt.getBlob(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every legacy outbox row, oldest createdAtMillis first; an empty table gives an empty
   * list. Rows sharing a createdAtMillis come in an order SQLite chooses.
   */
  public override suspend fun queued(): List<QuickReceiveOutboxEntity> {
    val _sql: String = "SELECT * FROM receive_outbox ORDER BY createdAtMillis ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGoodsReceivingId: Int = getColumnIndexOrThrow(_stmt, "goodsReceivingId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: MutableList<QuickReceiveOutboxEntity> = mutableListOf()
        // step() moves to the next row on each call and returns false after the last one, so the
        // loop builds exactly one entity per row.
        while (_stmt.step()) {
          val _item: QuickReceiveOutboxEntity
          val _tmpGoodsReceivingId: String
          _tmpGoodsReceivingId = _stmt.getText(_columnIndexOfGoodsReceivingId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _item = QuickReceiveOutboxEntity(_tmpGoodsReceivingId,_tmpPayloadJson,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all rows of the legacy outbox regardless of content.
   */
  public override suspend fun pendingCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM receive_outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the 0 in the else branch is only a fallback; the
        // count is read as Long and narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all rejected entries, most recent rejectedAtMillis first.
   */
  public override suspend fun rejected(): List<QuickReceiveRejectedEntity> {
    val _sql: String = "SELECT * FROM receive_rejected ORDER BY rejectedAtMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGoodsReceivingId: Int = getColumnIndexOrThrow(_stmt, "goodsReceivingId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfSupplierName: Int = getColumnIndexOrThrow(_stmt, "supplierName")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfRejectedAtMillis: Int = getColumnIndexOrThrow(_stmt, "rejectedAtMillis")
        val _result: MutableList<QuickReceiveRejectedEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuickReceiveRejectedEntity
          val _tmpGoodsReceivingId: String
          _tmpGoodsReceivingId = _stmt.getText(_columnIndexOfGoodsReceivingId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpSupplierName: String
          _tmpSupplierName = _stmt.getText(_columnIndexOfSupplierName)
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpRejectedAtMillis: Long
          _tmpRejectedAtMillis = _stmt.getLong(_columnIndexOfRejectedAtMillis)
          _item = QuickReceiveRejectedEntity(_tmpGoodsReceivingId,_tmpPayloadJson,_tmpSupplierName,_tmpErrorCode,_tmpError,_tmpRejectedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the cached deliveries of one account and connection, newest updatedAt first by text
   * order; no status filter is applied here.
   */
  public override suspend fun connectedDeliveries(accountNo: String, connectionId: String): List<ConnectedDeliveryEntity> {
    val _sql: String = "SELECT * FROM connected_deliveries WHERE accountNo = ? AND connectionId = ? ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, connectionId)
        val _columnIndexOfDeliveryKey: Int = getColumnIndexOrThrow(_stmt, "deliveryKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfDeliveryRevision: Int = getColumnIndexOrThrow(_stmt, "deliveryRevision")
        val _columnIndexOfDeliveryRevisionId: Int = getColumnIndexOrThrow(_stmt, "deliveryRevisionId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ConnectedDeliveryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectedDeliveryEntity
          val _tmpDeliveryKey: String
          _tmpDeliveryKey = _stmt.getText(_columnIndexOfDeliveryKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpDeliveryRevision: Long
          _tmpDeliveryRevision = _stmt.getLong(_columnIndexOfDeliveryRevision)
          val _tmpDeliveryRevisionId: String
          _tmpDeliveryRevisionId = _stmt.getText(_columnIndexOfDeliveryRevisionId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          _item = ConnectedDeliveryEntity(_tmpDeliveryKey,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpDeliveryRevision,_tmpDeliveryRevisionId,_tmpStatus,_tmpDisplayName,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns deliveries of every connection of the account whose status is exactly 'Issued' or
   * 'InTransit'; any other status, including differently cased spellings, is left out. Sorted by
   * updatedAt text, newest first.
   */
  public override suspend fun allReceivableConnectedDeliveries(accountNo: String): List<ConnectedDeliveryEntity> {
    val _sql: String = "SELECT * FROM connected_deliveries WHERE accountNo = ? AND status IN ('Issued','InTransit') ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        val _columnIndexOfDeliveryKey: Int = getColumnIndexOrThrow(_stmt, "deliveryKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfDeliveryRevision: Int = getColumnIndexOrThrow(_stmt, "deliveryRevision")
        val _columnIndexOfDeliveryRevisionId: Int = getColumnIndexOrThrow(_stmt, "deliveryRevisionId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ConnectedDeliveryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectedDeliveryEntity
          val _tmpDeliveryKey: String
          _tmpDeliveryKey = _stmt.getText(_columnIndexOfDeliveryKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpDeliveryRevision: Long
          _tmpDeliveryRevision = _stmt.getLong(_columnIndexOfDeliveryRevision)
          val _tmpDeliveryRevisionId: String
          _tmpDeliveryRevisionId = _stmt.getText(_columnIndexOfDeliveryRevisionId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          _item = ConnectedDeliveryEntity(_tmpDeliveryKey,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpDeliveryRevision,_tmpDeliveryRevisionId,_tmpStatus,_tmpDisplayName,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All four values must match one row; a deliveryKey stored under another account or connection
   * returns null. Only the first matching row is read.
   */
  public override suspend fun connectedDelivery(
    deliveryKey: String,
    accountNo: String,
    connectionId: String,
    deliveryId: String,
  ): ConnectedDeliveryEntity? {
    val _sql: String = "SELECT * FROM connected_deliveries WHERE deliveryKey = ? AND accountNo = ? AND connectionId = ? AND deliveryId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deliveryKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 3
        _stmt.bindText(_argIndex, connectionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, deliveryId)
        val _columnIndexOfDeliveryKey: Int = getColumnIndexOrThrow(_stmt, "deliveryKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfDeliveryRevision: Int = getColumnIndexOrThrow(_stmt, "deliveryRevision")
        val _columnIndexOfDeliveryRevisionId: Int = getColumnIndexOrThrow(_stmt, "deliveryRevisionId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ConnectedDeliveryEntity?
        if (_stmt.step()) {
          val _tmpDeliveryKey: String
          _tmpDeliveryKey = _stmt.getText(_columnIndexOfDeliveryKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpDeliveryRevision: Long
          _tmpDeliveryRevision = _stmt.getLong(_columnIndexOfDeliveryRevision)
          val _tmpDeliveryRevisionId: String
          _tmpDeliveryRevisionId = _stmt.getText(_columnIndexOfDeliveryRevisionId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          _result = ConnectedDeliveryEntity(_tmpDeliveryKey,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpDeliveryRevision,_tmpDeliveryRevisionId,_tmpStatus,_tmpDisplayName,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the lines of one delivery ordered by lineKey, so the order depends on how lineKey
   * values compare, not on insertion order. An unknown delivery gives an empty list.
   */
  public override suspend fun connectedDeliveryLines(
    accountNo: String,
    connectionId: String,
    deliveryId: String,
  ): List<ConnectedDeliveryLineEntity> {
    val _sql: String = "SELECT * FROM connected_delivery_lines WHERE accountNo = ? AND connectionId = ? AND deliveryId = ? ORDER BY lineKey"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, connectionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, deliveryId)
        val _columnIndexOfLineKey: Int = getColumnIndexOrThrow(_stmt, "lineKey")
        val _columnIndexOfDeliveryKey: Int = getColumnIndexOrThrow(_stmt, "deliveryKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfDeliveryLineId: Int = getColumnIndexOrThrow(_stmt, "deliveryLineId")
        val _columnIndexOfVendorProductId: Int = getColumnIndexOrThrow(_stmt, "vendorProductId")
        val _columnIndexOfVendorProductRevision: Int = getColumnIndexOrThrow(_stmt, "vendorProductRevision")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUnitName: Int = getColumnIndexOrThrow(_stmt, "unitName")
        val _columnIndexOfSellingPrice: Int = getColumnIndexOrThrow(_stmt, "sellingPrice")
        val _columnIndexOfDeclaredQuantity: Int = getColumnIndexOrThrow(_stmt, "declaredQuantity")
        val _columnIndexOfBatchNo: Int = getColumnIndexOrThrow(_stmt, "batchNo")
        val _columnIndexOfExpiryDate: Int = getColumnIndexOrThrow(_stmt, "expiryDate")
        val _columnIndexOfSuggestionsJson: Int = getColumnIndexOrThrow(_stmt, "suggestionsJson")
        val _columnIndexOfVendorBarcodeUnregistered: Int = getColumnIndexOrThrow(_stmt, "vendorBarcodeUnregistered")
        val _result: MutableList<ConnectedDeliveryLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectedDeliveryLineEntity
          val _tmpLineKey: String
          _tmpLineKey = _stmt.getText(_columnIndexOfLineKey)
          val _tmpDeliveryKey: String
          _tmpDeliveryKey = _stmt.getText(_columnIndexOfDeliveryKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpDeliveryLineId: String
          _tmpDeliveryLineId = _stmt.getText(_columnIndexOfDeliveryLineId)
          val _tmpVendorProductId: String
          _tmpVendorProductId = _stmt.getText(_columnIndexOfVendorProductId)
          val _tmpVendorProductRevision: Long
          _tmpVendorProductRevision = _stmt.getLong(_columnIndexOfVendorProductRevision)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUnitName: String
          _tmpUnitName = _stmt.getText(_columnIndexOfUnitName)
          val _tmpSellingPrice: String?
          if (_stmt.isNull(_columnIndexOfSellingPrice)) {
            _tmpSellingPrice = null
          } else {
            _tmpSellingPrice = _stmt.getText(_columnIndexOfSellingPrice)
          }
          val _tmpDeclaredQuantity: String
          _tmpDeclaredQuantity = _stmt.getText(_columnIndexOfDeclaredQuantity)
          val _tmpBatchNo: String?
          if (_stmt.isNull(_columnIndexOfBatchNo)) {
            _tmpBatchNo = null
          } else {
            _tmpBatchNo = _stmt.getText(_columnIndexOfBatchNo)
          }
          val _tmpExpiryDate: String?
          if (_stmt.isNull(_columnIndexOfExpiryDate)) {
            _tmpExpiryDate = null
          } else {
            _tmpExpiryDate = _stmt.getText(_columnIndexOfExpiryDate)
          }
          val _tmpSuggestionsJson: String
          _tmpSuggestionsJson = _stmt.getText(_columnIndexOfSuggestionsJson)
          val _tmpVendorBarcodeUnregistered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVendorBarcodeUnregistered).toInt()
          // Any nonzero stored value counts as true; 0 is false.
          _tmpVendorBarcodeUnregistered = _tmp != 0
          _item = ConnectedDeliveryLineEntity(_tmpLineKey,_tmpDeliveryKey,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpDeliveryLineId,_tmpVendorProductId,_tmpVendorProductRevision,_tmpSku,_tmpBarcode,_tmpName,_tmpUnitName,_tmpSellingPrice,_tmpDeclaredQuantity,_tmpBatchNo,_tmpExpiryDate,_tmpSuggestionsJson,_tmpVendorBarcodeUnregistered)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one line by its deliveryLineId within one delivery; LIMIT 1 makes SQLite stop after
   * the first match, and null means no such line.
   */
  public override suspend fun connectedDeliveryLine(
    accountNo: String,
    connectionId: String,
    deliveryId: String,
    deliveryLineId: String,
  ): ConnectedDeliveryLineEntity? {
    val _sql: String = "SELECT * FROM connected_delivery_lines WHERE accountNo = ? AND connectionId = ? AND deliveryId = ? AND deliveryLineId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, connectionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, deliveryId)
        _argIndex = 4
        _stmt.bindText(_argIndex, deliveryLineId)
        val _columnIndexOfLineKey: Int = getColumnIndexOrThrow(_stmt, "lineKey")
        val _columnIndexOfDeliveryKey: Int = getColumnIndexOrThrow(_stmt, "deliveryKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfDeliveryLineId: Int = getColumnIndexOrThrow(_stmt, "deliveryLineId")
        val _columnIndexOfVendorProductId: Int = getColumnIndexOrThrow(_stmt, "vendorProductId")
        val _columnIndexOfVendorProductRevision: Int = getColumnIndexOrThrow(_stmt, "vendorProductRevision")
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUnitName: Int = getColumnIndexOrThrow(_stmt, "unitName")
        val _columnIndexOfSellingPrice: Int = getColumnIndexOrThrow(_stmt, "sellingPrice")
        val _columnIndexOfDeclaredQuantity: Int = getColumnIndexOrThrow(_stmt, "declaredQuantity")
        val _columnIndexOfBatchNo: Int = getColumnIndexOrThrow(_stmt, "batchNo")
        val _columnIndexOfExpiryDate: Int = getColumnIndexOrThrow(_stmt, "expiryDate")
        val _columnIndexOfSuggestionsJson: Int = getColumnIndexOrThrow(_stmt, "suggestionsJson")
        val _columnIndexOfVendorBarcodeUnregistered: Int = getColumnIndexOrThrow(_stmt, "vendorBarcodeUnregistered")
        val _result: ConnectedDeliveryLineEntity?
        if (_stmt.step()) {
          val _tmpLineKey: String
          _tmpLineKey = _stmt.getText(_columnIndexOfLineKey)
          val _tmpDeliveryKey: String
          _tmpDeliveryKey = _stmt.getText(_columnIndexOfDeliveryKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpDeliveryLineId: String
          _tmpDeliveryLineId = _stmt.getText(_columnIndexOfDeliveryLineId)
          val _tmpVendorProductId: String
          _tmpVendorProductId = _stmt.getText(_columnIndexOfVendorProductId)
          val _tmpVendorProductRevision: Long
          _tmpVendorProductRevision = _stmt.getLong(_columnIndexOfVendorProductRevision)
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUnitName: String
          _tmpUnitName = _stmt.getText(_columnIndexOfUnitName)
          val _tmpSellingPrice: String?
          if (_stmt.isNull(_columnIndexOfSellingPrice)) {
            _tmpSellingPrice = null
          } else {
            _tmpSellingPrice = _stmt.getText(_columnIndexOfSellingPrice)
          }
          val _tmpDeclaredQuantity: String
          _tmpDeclaredQuantity = _stmt.getText(_columnIndexOfDeclaredQuantity)
          val _tmpBatchNo: String?
          if (_stmt.isNull(_columnIndexOfBatchNo)) {
            _tmpBatchNo = null
          } else {
            _tmpBatchNo = _stmt.getText(_columnIndexOfBatchNo)
          }
          val _tmpExpiryDate: String?
          if (_stmt.isNull(_columnIndexOfExpiryDate)) {
            _tmpExpiryDate = null
          } else {
            _tmpExpiryDate = _stmt.getText(_columnIndexOfExpiryDate)
          }
          val _tmpSuggestionsJson: String
          _tmpSuggestionsJson = _stmt.getText(_columnIndexOfSuggestionsJson)
          val _tmpVendorBarcodeUnregistered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVendorBarcodeUnregistered).toInt()
          _tmpVendorBarcodeUnregistered = _tmp != 0
          _result = ConnectedDeliveryLineEntity(_tmpLineKey,_tmpDeliveryKey,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpDeliveryLineId,_tmpVendorProductId,_tmpVendorProductRevision,_tmpSku,_tmpBarcode,_tmpName,_tmpUnitName,_tmpSellingPrice,_tmpDeclaredQuantity,_tmpBatchNo,_tmpExpiryDate,_tmpSuggestionsJson,_tmpVendorBarcodeUnregistered)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the mapping for mappingKey only while its isActive column equals 1; an inactive
   * mapping under that key yields null, the same as a missing one.
   */
  public override suspend fun connectedMapping(mappingKey: String): ConnectedProductMappingEntity? {
    val _sql: String = "SELECT * FROM connected_product_mappings WHERE mappingKey = ? AND isActive = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mappingKey)
        val _columnIndexOfMappingKey: Int = getColumnIndexOrThrow(_stmt, "mappingKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfVendorProductId: Int = getColumnIndexOrThrow(_stmt, "vendorProductId")
        val _columnIndexOfVendorProductRevision: Int = getColumnIndexOrThrow(_stmt, "vendorProductRevision")
        val _columnIndexOfProductMappingId: Int = getColumnIndexOrThrow(_stmt, "productMappingId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfProductCode: Int = getColumnIndexOrThrow(_stmt, "productCode")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: ConnectedProductMappingEntity?
        if (_stmt.step()) {
          val _tmpMappingKey: String
          _tmpMappingKey = _stmt.getText(_columnIndexOfMappingKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpVendorProductId: String
          _tmpVendorProductId = _stmt.getText(_columnIndexOfVendorProductId)
          val _tmpVendorProductRevision: Long
          _tmpVendorProductRevision = _stmt.getLong(_columnIndexOfVendorProductRevision)
          val _tmpProductMappingId: String
          _tmpProductMappingId = _stmt.getText(_columnIndexOfProductMappingId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpProductCode: String
          _tmpProductCode = _stmt.getText(_columnIndexOfProductCode)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _result = ConnectedProductMappingEntity(_tmpMappingKey,_tmpAccountNo,_tmpConnectionId,_tmpVendorProductId,_tmpVendorProductRevision,_tmpProductMappingId,_tmpProductId,_tmpProductCode,_tmpProductName,_tmpIsActive,_tmpUpdatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one receipt by operationId in any state; null when none is stored.
   */
  public override suspend fun connectedReceipt(operationId: String): ConnectedReceiptEntity? {
    val _sql: String = "SELECT * FROM connected_receipts WHERE operationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfGoodsReceivingId: Int = getColumnIndexOrThrow(_stmt, "goodsReceivingId")
        val _columnIndexOfGoodsReceivingNo: Int = getColumnIndexOrThrow(_stmt, "goodsReceivingNo")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfConfirmedAtMillis: Int = getColumnIndexOrThrow(_stmt, "confirmedAtMillis")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfCollisionBarcode: Int = getColumnIndexOrThrow(_stmt, "collisionBarcode")
        val _result: ConnectedReceiptEntity?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceiptId: String?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          }
          val _tmpGoodsReceivingId: String?
          if (_stmt.isNull(_columnIndexOfGoodsReceivingId)) {
            _tmpGoodsReceivingId = null
          } else {
            _tmpGoodsReceivingId = _stmt.getText(_columnIndexOfGoodsReceivingId)
          }
          val _tmpGoodsReceivingNo: String?
          if (_stmt.isNull(_columnIndexOfGoodsReceivingNo)) {
            _tmpGoodsReceivingNo = null
          } else {
            _tmpGoodsReceivingNo = _stmt.getText(_columnIndexOfGoodsReceivingNo)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpConfirmedAtMillis: Long
          _tmpConfirmedAtMillis = _stmt.getLong(_columnIndexOfConfirmedAtMillis)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpCollisionBarcode: String?
          if (_stmt.isNull(_columnIndexOfCollisionBarcode)) {
            _tmpCollisionBarcode = null
          } else {
            _tmpCollisionBarcode = _stmt.getText(_columnIndexOfCollisionBarcode)
          }
          _result = ConnectedReceiptEntity(_tmpOperationId,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpPayloadHash,_tmpPayloadJson,_tmpState,_tmpReceiptId,_tmpGoodsReceivingId,_tmpGoodsReceivingNo,_tmpError,_tmpConfirmedAtMillis,_tmpSyncedAtMillis,_tmpErrorCode,_tmpCollisionBarcode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists all receipts of an account across connections and states, most recently confirmed first.
   */
  public override suspend fun connectedReceipts(accountNo: String): List<ConnectedReceiptEntity> {
    val _sql: String = "SELECT * FROM connected_receipts WHERE accountNo = ? ORDER BY confirmedAtMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfGoodsReceivingId: Int = getColumnIndexOrThrow(_stmt, "goodsReceivingId")
        val _columnIndexOfGoodsReceivingNo: Int = getColumnIndexOrThrow(_stmt, "goodsReceivingNo")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfConfirmedAtMillis: Int = getColumnIndexOrThrow(_stmt, "confirmedAtMillis")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfCollisionBarcode: Int = getColumnIndexOrThrow(_stmt, "collisionBarcode")
        val _result: MutableList<ConnectedReceiptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectedReceiptEntity
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceiptId: String?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          }
          val _tmpGoodsReceivingId: String?
          if (_stmt.isNull(_columnIndexOfGoodsReceivingId)) {
            _tmpGoodsReceivingId = null
          } else {
            _tmpGoodsReceivingId = _stmt.getText(_columnIndexOfGoodsReceivingId)
          }
          val _tmpGoodsReceivingNo: String?
          if (_stmt.isNull(_columnIndexOfGoodsReceivingNo)) {
            _tmpGoodsReceivingNo = null
          } else {
            _tmpGoodsReceivingNo = _stmt.getText(_columnIndexOfGoodsReceivingNo)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpConfirmedAtMillis: Long
          _tmpConfirmedAtMillis = _stmt.getLong(_columnIndexOfConfirmedAtMillis)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpCollisionBarcode: String?
          if (_stmt.isNull(_columnIndexOfCollisionBarcode)) {
            _tmpCollisionBarcode = null
          } else {
            _tmpCollisionBarcode = _stmt.getText(_columnIndexOfCollisionBarcode)
          }
          _item = ConnectedReceiptEntity(_tmpOperationId,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpPayloadHash,_tmpPayloadJson,_tmpState,_tmpReceiptId,_tmpGoodsReceivingId,_tmpGoodsReceivingNo,_tmpError,_tmpConfirmedAtMillis,_tmpSyncedAtMillis,_tmpErrorCode,_tmpCollisionBarcode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one receipt for the delivery. There is no ORDER BY, so if several receipts share these
   * three values the one returned is whichever SQLite reaches first.
   */
  public override suspend fun connectedReceiptForDelivery(
    accountNo: String,
    connectionId: String,
    deliveryId: String,
  ): ConnectedReceiptEntity? {
    val _sql: String = "SELECT * FROM connected_receipts WHERE accountNo = ? AND connectionId = ? AND deliveryId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, connectionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, deliveryId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfGoodsReceivingId: Int = getColumnIndexOrThrow(_stmt, "goodsReceivingId")
        val _columnIndexOfGoodsReceivingNo: Int = getColumnIndexOrThrow(_stmt, "goodsReceivingNo")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfConfirmedAtMillis: Int = getColumnIndexOrThrow(_stmt, "confirmedAtMillis")
        val _columnIndexOfSyncedAtMillis: Int = getColumnIndexOrThrow(_stmt, "syncedAtMillis")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfCollisionBarcode: Int = getColumnIndexOrThrow(_stmt, "collisionBarcode")
        val _result: ConnectedReceiptEntity?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceiptId: String?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          }
          val _tmpGoodsReceivingId: String?
          if (_stmt.isNull(_columnIndexOfGoodsReceivingId)) {
            _tmpGoodsReceivingId = null
          } else {
            _tmpGoodsReceivingId = _stmt.getText(_columnIndexOfGoodsReceivingId)
          }
          val _tmpGoodsReceivingNo: String?
          if (_stmt.isNull(_columnIndexOfGoodsReceivingNo)) {
            _tmpGoodsReceivingNo = null
          } else {
            _tmpGoodsReceivingNo = _stmt.getText(_columnIndexOfGoodsReceivingNo)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpConfirmedAtMillis: Long
          _tmpConfirmedAtMillis = _stmt.getLong(_columnIndexOfConfirmedAtMillis)
          val _tmpSyncedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAtMillis)) {
            _tmpSyncedAtMillis = null
          } else {
            _tmpSyncedAtMillis = _stmt.getLong(_columnIndexOfSyncedAtMillis)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpCollisionBarcode: String?
          if (_stmt.isNull(_columnIndexOfCollisionBarcode)) {
            _tmpCollisionBarcode = null
          } else {
            _tmpCollisionBarcode = _stmt.getText(_columnIndexOfCollisionBarcode)
          }
          _result = ConnectedReceiptEntity(_tmpOperationId,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpPayloadHash,_tmpPayloadJson,_tmpState,_tmpReceiptId,_tmpGoodsReceivingId,_tmpGoodsReceivingNo,_tmpError,_tmpConfirmedAtMillis,_tmpSyncedAtMillis,_tmpErrorCode,_tmpCollisionBarcode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up the receipt draft of one delivery by the three identifying values; null when none is
   * stored.
   */
  public override suspend fun connectedReceiptDraft(
    accountNo: String,
    connectionId: String,
    deliveryId: String,
  ): ConnectedReceiptDraftEntity? {
    val _sql: String = "SELECT * FROM connected_receipt_drafts WHERE accountNo = ? AND connectionId = ? AND deliveryId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, connectionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, deliveryId)
        val _columnIndexOfDeliveryKey: Int = getColumnIndexOrThrow(_stmt, "deliveryKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfConnectionId: Int = getColumnIndexOrThrow(_stmt, "connectionId")
        val _columnIndexOfDeliveryId: Int = getColumnIndexOrThrow(_stmt, "deliveryId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _result: ConnectedReceiptDraftEntity?
        if (_stmt.step()) {
          val _tmpDeliveryKey: String
          _tmpDeliveryKey = _stmt.getText(_columnIndexOfDeliveryKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpConnectionId: String
          _tmpConnectionId = _stmt.getText(_columnIndexOfConnectionId)
          val _tmpDeliveryId: String
          _tmpDeliveryId = _stmt.getText(_columnIndexOfDeliveryId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          _result = ConnectedReceiptDraftEntity(_tmpDeliveryKey,_tmpAccountNo,_tmpConnectionId,_tmpDeliveryId,_tmpPayloadJson,_tmpUpdatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the account's outbox rows that are due: state is 'Pending', 'OnlineReconcile', 'RetryAt'
   * or 'InFlight', and nextAttemptAtMillis is at or before now. With now = 1000, a row due at 1000
   * is returned and one due at 1001 is not. Rows in 'InFlight' are included, so a row left in that
   * state is picked up again once due.
   */
  public override suspend fun connectedOutboxReady(accountNo: String, now: Long):
      List<ConnectedReceiveOutboxEntity> {
    // Ordering by createdAtMillis and then operationId gives a repeatable order even when two rows
    // share a creation time.
    val _sql: String = "SELECT * FROM connected_receive_outbox WHERE accountNo = ? AND state IN ('Pending','OnlineReconcile','RetryAt','InFlight') AND nextAttemptAtMillis <= ? ORDER BY createdAtMillis, operationId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfAggregateKey: Int = getColumnIndexOrThrow(_stmt, "aggregateKey")
        val _columnIndexOfPayloadVersion: Int = getColumnIndexOrThrow(_stmt, "payloadVersion")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: MutableList<ConnectedReceiveOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectedReceiveOutboxEntity
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpAggregateKey: String
          _tmpAggregateKey = _stmt.getText(_columnIndexOfAggregateKey)
          val _tmpPayloadVersion: Int
          // Stored integers come back as Long and are narrowed to the Int fields of the entity.
          _tmpPayloadVersion = _stmt.getLong(_columnIndexOfPayloadVersion).toInt()
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtMillis: Long
          _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _item = ConnectedReceiveOutboxEntity(_tmpOperationId,_tmpAccountNo,_tmpAggregateKey,_tmpPayloadVersion,_tmpPayloadHash,_tmpPayloadJson,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpError,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the outbox row for operationId whatever its state, including rows that
   * connectedOutboxReady would skip; null when none exists.
   */
  public override suspend fun connectedOutbox(operationId: String): ConnectedReceiveOutboxEntity? {
    val _sql: String = "SELECT * FROM connected_receive_outbox WHERE operationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfAggregateKey: Int = getColumnIndexOrThrow(_stmt, "aggregateKey")
        val _columnIndexOfPayloadVersion: Int = getColumnIndexOrThrow(_stmt, "payloadVersion")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: ConnectedReceiveOutboxEntity?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpAggregateKey: String
          _tmpAggregateKey = _stmt.getText(_columnIndexOfAggregateKey)
          val _tmpPayloadVersion: Int
          _tmpPayloadVersion = _stmt.getLong(_columnIndexOfPayloadVersion).toInt()
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtMillis: Long
          _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _result = ConnectedReceiveOutboxEntity(_tmpOperationId,_tmpAccountNo,_tmpAggregateKey,_tmpPayloadVersion,_tmpPayloadHash,_tmpPayloadJson,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpError,_tmpCreatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists parcel status rows in 'Pending' or 'RetryAt' whose nextAttemptAtMillis is at or before
   * now, for all shipments, oldest first with operationId breaking ties.
   */
  public override suspend fun parcelStatusReady(now: Long): List<ParcelStatusOutboxEntity> {
    val _sql: String = "SELECT * FROM parcel_status_outbox WHERE state IN ('Pending','RetryAt') AND nextAttemptAtMillis <= ? ORDER BY createdAtMillis, operationId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfInboundShipmentId: Int = getColumnIndexOrThrow(_stmt, "inboundShipmentId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: MutableList<ParcelStatusOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ParcelStatusOutboxEntity
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpInboundShipmentId: String
          _tmpInboundShipmentId = _stmt.getText(_columnIndexOfInboundShipmentId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtMillis: Long
          _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _item = ParcelStatusOutboxEntity(_tmpOperationId,_tmpInboundShipmentId,_tmpPayloadJson,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpError,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns inboundShipmentId for every parcel status row still in 'Pending' or 'RetryAt', whether
   * due yet or not. There is no DISTINCT, so a shipment with several such rows appears once per
   * row.
   */
  public override suspend fun pendingParcelShipmentIds(): List<String> {
    val _sql: String = "SELECT inboundShipmentId FROM parcel_status_outbox WHERE state IN ('Pending','RetryAt')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the mapping replacement row for operationId in any state; null when none exists.
   */
  public override suspend fun connectedMappingReplacementOutbox(operationId: String):
      ConnectedMappingReplacementOutboxEntity? {
    val _sql: String = "SELECT * FROM connected_mapping_replacement_outbox WHERE operationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfAggregateKey: Int = getColumnIndexOrThrow(_stmt, "aggregateKey")
        val _columnIndexOfPayloadVersion: Int = getColumnIndexOrThrow(_stmt, "payloadVersion")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: ConnectedMappingReplacementOutboxEntity?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpAggregateKey: String
          _tmpAggregateKey = _stmt.getText(_columnIndexOfAggregateKey)
          val _tmpPayloadVersion: Int
          _tmpPayloadVersion = _stmt.getLong(_columnIndexOfPayloadVersion).toInt()
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtMillis: Long
          _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _result = ConnectedMappingReplacementOutboxEntity(_tmpOperationId,_tmpAccountNo,_tmpAggregateKey,_tmpPayloadVersion,_tmpPayloadHash,_tmpPayloadJson,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpError,_tmpCreatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the oldest replacement for this account and aggregateKey that is in 'OnlineReconcile',
   * 'RetryAt' or 'InFlight', ignoring nextAttemptAtMillis. 'Pending' is not in the list here,
   * unlike connectedOutboxReady. Rows sharing the oldest createdAtMillis have no tie-break, so
   * SQLite picks one.
   */
  public override suspend fun activeConnectedMappingReplacement(accountNo: String,
      aggregateKey: String): ConnectedMappingReplacementOutboxEntity? {
    val _sql: String = "SELECT * FROM connected_mapping_replacement_outbox WHERE accountNo = ? AND aggregateKey = ? AND state IN ('OnlineReconcile','RetryAt','InFlight') ORDER BY createdAtMillis LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, aggregateKey)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfAggregateKey: Int = getColumnIndexOrThrow(_stmt, "aggregateKey")
        val _columnIndexOfPayloadVersion: Int = getColumnIndexOrThrow(_stmt, "payloadVersion")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: ConnectedMappingReplacementOutboxEntity?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpAggregateKey: String
          _tmpAggregateKey = _stmt.getText(_columnIndexOfAggregateKey)
          val _tmpPayloadVersion: Int
          _tmpPayloadVersion = _stmt.getLong(_columnIndexOfPayloadVersion).toInt()
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtMillis: Long
          _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _result = ConnectedMappingReplacementOutboxEntity(_tmpOperationId,_tmpAccountNo,_tmpAggregateKey,_tmpPayloadVersion,_tmpPayloadHash,_tmpPayloadJson,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpError,_tmpCreatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the account's replacement rows in 'OnlineReconcile', 'RetryAt' or 'InFlight' whose
   * nextAttemptAtMillis is at or before now, oldest first with operationId as tie-break. Rows in
   * 'Pending' are never returned by this query.
   */
  public override suspend fun connectedMappingReplacementsReady(accountNo: String, now: Long):
      List<ConnectedMappingReplacementOutboxEntity> {
    val _sql: String = "SELECT * FROM connected_mapping_replacement_outbox WHERE accountNo = ? AND state IN ('OnlineReconcile','RetryAt','InFlight') AND nextAttemptAtMillis <= ? ORDER BY createdAtMillis, operationId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfAggregateKey: Int = getColumnIndexOrThrow(_stmt, "aggregateKey")
        val _columnIndexOfPayloadVersion: Int = getColumnIndexOrThrow(_stmt, "payloadVersion")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextAttemptAtMillis: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAtMillis")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: MutableList<ConnectedMappingReplacementOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectedMappingReplacementOutboxEntity
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpAggregateKey: String
          _tmpAggregateKey = _stmt.getText(_columnIndexOfAggregateKey)
          val _tmpPayloadVersion: Int
          _tmpPayloadVersion = _stmt.getLong(_columnIndexOfPayloadVersion).toInt()
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtMillis: Long
          _tmpNextAttemptAtMillis = _stmt.getLong(_columnIndexOfNextAttemptAtMillis)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _item = ConnectedMappingReplacementOutboxEntity(_tmpOperationId,_tmpAccountNo,_tmpAggregateKey,_tmpPayloadVersion,_tmpPayloadHash,_tmpPayloadJson,_tmpState,_tmpAttemptCount,_tmpNextAttemptAtMillis,_tmpError,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every pending stock row of the account whose state is exactly 'Pending', with no
   * ordering.
   */
  public override suspend fun connectedPendingStock(accountNo: String):
      List<ConnectedPendingStockEntity> {
    val _sql: String = "SELECT * FROM connected_pending_stock WHERE accountNo = ? AND state = 'Pending'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        val _columnIndexOfCausationKey: Int = getColumnIndexOrThrow(_stmt, "causationKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfDeliveryLineId: Int = getColumnIndexOrThrow(_stmt, "deliveryLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfAcceptedQuantity: Int = getColumnIndexOrThrow(_stmt, "acceptedQuantity")
        val _columnIndexOfStockMovementId: Int = getColumnIndexOrThrow(_stmt, "stockMovementId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _result: MutableList<ConnectedPendingStockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectedPendingStockEntity
          val _tmpCausationKey: String
          _tmpCausationKey = _stmt.getText(_columnIndexOfCausationKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpDeliveryLineId: String
          _tmpDeliveryLineId = _stmt.getText(_columnIndexOfDeliveryLineId)
          val _tmpProductId: String?
          if (_stmt.isNull(_columnIndexOfProductId)) {
            _tmpProductId = null
          } else {
            _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          }
          val _tmpAcceptedQuantity: String
          _tmpAcceptedQuantity = _stmt.getText(_columnIndexOfAcceptedQuantity)
          val _tmpStockMovementId: String?
          if (_stmt.isNull(_columnIndexOfStockMovementId)) {
            _tmpStockMovementId = null
          } else {
            _tmpStockMovementId = _stmt.getText(_columnIndexOfStockMovementId)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _item = ConnectedPendingStockEntity(_tmpCausationKey,_tmpAccountNo,_tmpOperationId,_tmpDeliveryLineId,_tmpProductId,_tmpAcceptedQuantity,_tmpStockMovementId,_tmpState)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the account's 'Pending' stock rows that belong to receipts of one delivery. Pending
   * rows carry no connectionId or deliveryId, so the join through operationId to
   * connected_receipts supplies them; a pending row whose receipt row is missing is not returned.
   */
  public override suspend fun connectedPendingStockForDelivery(
    accountNo: String,
    connectionId: String,
    deliveryId: String,
  ): List<ConnectedPendingStockEntity> {
    // trimMargin strips each line's leading whitespace up to and including the '|' marker, leaving
    // plain SQL; only the pending table's columns are selected, so the column names match the
    // entity.
    val _sql: String = """
        |SELECT pending.* FROM connected_pending_stock AS pending
        |        INNER JOIN connected_receipts AS receipt ON receipt.operationId = pending.operationId
        |        WHERE pending.accountNo = ? AND pending.state = 'Pending'
        |          AND receipt.accountNo = ? AND receipt.connectionId = ?
        |          AND receipt.deliveryId = ?
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The first placeholder filters pending.accountNo and the second receipt.accountNo; both
        // get the same accountNo, so a pending row and its receipt must belong to the same
        // account.
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 3
        _stmt.bindText(_argIndex, connectionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, deliveryId)
        val _columnIndexOfCausationKey: Int = getColumnIndexOrThrow(_stmt, "causationKey")
        val _columnIndexOfAccountNo: Int = getColumnIndexOrThrow(_stmt, "accountNo")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfDeliveryLineId: Int = getColumnIndexOrThrow(_stmt, "deliveryLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfAcceptedQuantity: Int = getColumnIndexOrThrow(_stmt, "acceptedQuantity")
        val _columnIndexOfStockMovementId: Int = getColumnIndexOrThrow(_stmt, "stockMovementId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _result: MutableList<ConnectedPendingStockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConnectedPendingStockEntity
          val _tmpCausationKey: String
          _tmpCausationKey = _stmt.getText(_columnIndexOfCausationKey)
          val _tmpAccountNo: String
          _tmpAccountNo = _stmt.getText(_columnIndexOfAccountNo)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpDeliveryLineId: String
          _tmpDeliveryLineId = _stmt.getText(_columnIndexOfDeliveryLineId)
          val _tmpProductId: String?
          if (_stmt.isNull(_columnIndexOfProductId)) {
            _tmpProductId = null
          } else {
            _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          }
          val _tmpAcceptedQuantity: String
          _tmpAcceptedQuantity = _stmt.getText(_columnIndexOfAcceptedQuantity)
          val _tmpStockMovementId: String?
          if (_stmt.isNull(_columnIndexOfStockMovementId)) {
            _tmpStockMovementId = null
          } else {
            _tmpStockMovementId = _stmt.getText(_columnIndexOfStockMovementId)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _item = ConnectedPendingStockEntity(_tmpCausationKey,_tmpAccountNo,_tmpOperationId,_tmpDeliveryLineId,_tmpProductId,_tmpAcceptedQuantity,_tmpStockMovementId,_tmpState)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same COUNT(*) over receive_outbox as pendingCount, so the two always return the same
   * number.
   */
  public override suspend fun legacyPendingCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM receive_outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the draft with the given id; an unknown id deletes nothing and raises no error.
   */
  public override suspend fun clearDraft(id: String) {
    val _sql: String = "DELETE FROM receive_drafts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // For a DELETE, step() executes the statement once; its return value carries no result
        // here and is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the legacy outbox row for goodsReceivingId; nothing happens when it is not queued.
   */
  public override suspend fun removeQueued(goodsReceivingId: String) {
    val _sql: String = "DELETE FROM receive_outbox WHERE goodsReceivingId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, goodsReceivingId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every rejected entry at once; there is no per-entry delete.
   */
  public override suspend fun clearRejected() {
    val _sql: String = "DELETE FROM receive_rejected"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all cached lines of one delivery, leaving its header row in connected_deliveries
   * untouched.
   */
  public override suspend fun deleteConnectedDeliveryLines(
    accountNo: String,
    connectionId: String,
    deliveryId: String,
  ) {
    val _sql: String = "DELETE FROM connected_delivery_lines WHERE accountNo = ? AND connectionId = ? AND deliveryId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, connectionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, deliveryId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the receipt draft of one delivery; a missing draft is not an error.
   */
  public override suspend fun deleteConnectedReceiptDraft(
    accountNo: String,
    connectionId: String,
    deliveryId: String,
  ) {
    val _sql: String = "DELETE FROM connected_receipt_drafts WHERE accountNo = ? AND connectionId = ? AND deliveryId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountNo)
        _argIndex = 2
        _stmt.bindText(_argIndex, connectionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, deliveryId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the outcome of one outbox attempt by overwriting state, attemptCount,
   * nextAttemptAtMillis and error of the row with operationId. An unknown operationId changes
   * nothing and raises no error.
   */
  public override suspend fun updateConnectedOutbox(
    operationId: String,
    state: String,
    attempts: Int,
    next: Long,
    error: String?,
  ) {
    val _sql: String = "UPDATE connected_receive_outbox SET state = ?, attemptCount = ?, nextAttemptAtMillis = ?, error = ? WHERE operationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, attempts.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, next)
        _argIndex = 4
        // A null error is written as NULL, clearing any earlier message, so callers pass the
        // previous message again if it should stay.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same retry write-back as updateConnectedOutbox, for parcel status rows. parcelStatusReady only
   * returns 'Pending' and 'RetryAt', so writing any other state takes the row out of that query.
   */
  public override suspend fun updateParcelStatusOutbox(
    operationId: String,
    state: String,
    attempts: Int,
    next: Long,
    error: String?,
  ) {
    val _sql: String = "UPDATE parcel_status_outbox SET state = ?, attemptCount = ?, nextAttemptAtMillis = ?, error = ? WHERE operationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, attempts.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, next)
        _argIndex = 4
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one parcel status row by operationId, in whatever state it is.
   */
  public override suspend fun deleteParcelStatusOutbox(operationId: String) {
    val _sql: String = "DELETE FROM parcel_status_outbox WHERE operationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same retry write-back for mapping replacement rows; writing a state outside 'OnlineReconcile',
   * 'RetryAt' and 'InFlight' removes the row from both replacement queries above.
   */
  public override suspend fun updateConnectedMappingReplacementOutbox(
    operationId: String,
    state: String,
    attempts: Int,
    next: Long,
    error: String?,
  ) {
    val _sql: String = "UPDATE connected_mapping_replacement_outbox SET state = ?, attemptCount = ?, nextAttemptAtMillis = ?, error = ? WHERE operationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, attempts.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, next)
        _argIndex = 4
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the state and all outcome fields of one receipt. Every nullable argument is written
   * as given, so passing null clears a stored value; for example, receiptId null erases a
   * receiptId set by an earlier call.
   */
  public override suspend fun updateConnectedReceipt(
    operationId: String,
    state: String,
    receiptId: String?,
    goodsReceivingId: String?,
    goodsReceivingNo: String?,
    error: String?,
    syncedAt: Long?,
    errorCode: String?,
    collisionBarcode: String?,
  ) {
    val _sql: String = "UPDATE connected_receipts SET state = ?, receiptId = ?, goodsReceivingId = ?, goodsReceivingNo = ?, error = ?, syncedAtMillis = ?, errorCode = ?, collisionBarcode = ? WHERE operationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        // Each nullable argument gets bindNull or a typed bind; plain NULL binding keeps SQL NULL
        // distinct from an empty string or 0.
        if (receiptId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptId)
        }
        _argIndex = 3
        if (goodsReceivingId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, goodsReceivingId)
        }
        _argIndex = 4
        if (goodsReceivingNo == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, goodsReceivingNo)
        }
        _argIndex = 5
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 6
        if (syncedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, syncedAt)
        }
        _argIndex = 7
        if (errorCode == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, errorCode)
        }
        _argIndex = 8
        if (collisionBarcode == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, collisionBarcode)
        }
        _argIndex = 9
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the outbox row only while its state is 'NeedsAttention'; in any other state the row
   * stays and the call raises no error.
   */
  public override suspend fun deleteRefusedConnectedOutbox(operationId: String) {
    val _sql: String = "DELETE FROM connected_receive_outbox WHERE operationId = ? AND state = 'NeedsAttention'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the receipt only while its state is 'NeedsAttention'; receipts in other states are
   * kept. discardRefusedConnectedReceipt runs in a transaction and can combine this with the
   * outbox delete.
   */
  public override suspend fun deleteRefusedConnectedReceipt(operationId: String) {
    val _sql: String = "DELETE FROM connected_receipts WHERE operationId = ? AND state = 'NeedsAttention'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates one pending stock row, found by operationId and deliveryLineId (passed as lineId).
   * state and stockMovementId are always overwritten; productId only changes when a non-null value
   * is given.
   */
  public override suspend fun updateConnectedPendingLine(
    operationId: String,
    lineId: String,
    state: String,
    productId: String?,
    movementId: String?,
  ) {
    // COALESCE(?, productId) keeps the stored productId when the argument is NULL. For a row with
    // productId 'P1', a call with productId null and movementId 'M9' leaves productId 'P1' and
    // sets stockMovementId to 'M9'; a call with movementId null clears stockMovementId.
    val _sql: String = "UPDATE connected_pending_stock SET state = ?, productId = COALESCE(?, productId), stockMovementId = ? WHERE operationId = ? AND deliveryLineId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        if (productId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, productId)
        }
        _argIndex = 3
        if (movementId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, movementId)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, operationId)
        _argIndex = 5
        _stmt.bindText(_argIndex, lineId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every pending stock row of the operation, whatever each row's state.
   */
  public override suspend fun removeConnectedPendingStock(operationId: String) {
    val _sql: String = "DELETE FROM connected_pending_stock WHERE operationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the QuickReceiveDao default implementation of cacheConnectedDelivery inside one Room
   * transaction; the writes it makes through this DAO share that transaction, so if it throws,
   * header and line changes are rolled back together.
   */
  override suspend fun cacheConnectedDelivery(header: ConnectedDeliveryEntity,
      lines: List<ConnectedDeliveryLineEntity>): Unit = performInTransactionSuspending(__db) {
    super@QuickReceiveDao_Impl.cacheConnectedDelivery(header, lines)
  }

  /**
   * Runs the interface's default discardRefusedConnectedReceipt in one transaction, so its deletes
   * take effect together or not at all.
   */
  override suspend fun discardRefusedConnectedReceipt(operationId: String): Unit =
      performInTransactionSuspending(__db) {
    super@QuickReceiveDao_Impl.discardRefusedConnectedReceipt(operationId)
  }

  /**
   * Runs the interface's default confirmConnectedOffline in one transaction, so the receipt, its
   * pending stock rows and the outbox row it is given are stored together or, on failure, none of
   * them.
   */
  override suspend fun confirmConnectedOffline(
    receipt: ConnectedReceiptEntity,
    pending: List<ConnectedPendingStockEntity>,
    outbox: ConnectedReceiveOutboxEntity,
  ): Unit = performInTransactionSuspending(__db) {
    super@QuickReceiveDao_Impl.confirmConnectedOffline(receipt, pending, outbox)
  }

  /**
   * Runs the interface's default journalConnectedOnline in one transaction, keeping the receipt
   * and outbox writes it makes together.
   */
  override suspend fun journalConnectedOnline(receipt: ConnectedReceiptEntity,
      outbox: ConnectedReceiveOutboxEntity): Unit = performInTransactionSuspending(__db) {
    super@QuickReceiveDao_Impl.journalConnectedOnline(receipt, outbox)
  }

  /**
   * Runs the interface's default applyConnectedSuccess in one transaction, so the updates it makes
   * from the submit result are committed as one unit.
   */
  override suspend fun applyConnectedSuccess(
    operationId: String,
    result: ConnectedReceiptSubmitResult,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@QuickReceiveDao_Impl.applyConnectedSuccess(operationId, result, now)
  }

  /**
   * Runs the interface's default applyConnectedPermanentFailure in one transaction, so the failure
   * is recorded in all affected rows together or not at all.
   */
  override suspend fun applyConnectedPermanentFailure(
    operationId: String,
    attempts: Int,
    error: String,
    errorCode: String?,
    collisionBarcode: String?,
  ): Unit = performInTransactionSuspending(__db) {
    super@QuickReceiveDao_Impl.applyConnectedPermanentFailure(operationId, attempts, error,
        errorCode, collisionBarcode)
  }

  /**
   * Runs the interface's default applyConnectedMappingReplacementSuccess in one transaction, so
   * the mapping write and outbox changes it makes commit together.
   */
  override suspend fun applyConnectedMappingReplacementSuccess(operationId: String,
      mapping: ConnectedProductMappingEntity): Unit = performInTransactionSuspending(__db) {
    super@QuickReceiveDao_Impl.applyConnectedMappingReplacementSuccess(operationId, mapping)
  }

  /**
   * Reports the type converters this DAO needs; the list is empty because every column here is
   * bound and read as plain text, integer, blob or a boolean stored as an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
