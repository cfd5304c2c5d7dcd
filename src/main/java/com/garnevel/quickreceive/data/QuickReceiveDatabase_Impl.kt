package com.garnevel.quickreceive.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class QuickReceiveDatabase_Impl : QuickReceiveDatabase() {
  private val _quickReceiveDao: Lazy<QuickReceiveDao> = lazy {
    QuickReceiveDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "2a8b3c8d69a4cedf371323f9d63d82c5", "60fe1d7830ccb26c920bbf5a4f0fff11") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receive_drafts` (`id` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receive_outbox` (`goodsReceivingId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`goodsReceivingId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receive_rejected` (`goodsReceivingId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `supplierName` TEXT NOT NULL, `errorCode` TEXT, `error` TEXT NOT NULL, `rejectedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`goodsReceivingId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connected_deliveries` (`deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL, `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL, `deliveryRevision` INTEGER NOT NULL, `deliveryRevisionId` TEXT NOT NULL, `status` TEXT NOT NULL, `displayName` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`deliveryKey`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_connected_deliveries_accountNo_connectionId_deliveryId` ON `connected_deliveries` (`accountNo`, `connectionId`, `deliveryId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connected_delivery_lines` (`lineKey` TEXT NOT NULL, `deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL, `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL, `deliveryLineId` TEXT NOT NULL, `vendorProductId` TEXT NOT NULL, `vendorProductRevision` INTEGER NOT NULL, `sku` TEXT NOT NULL, `barcode` TEXT, `name` TEXT NOT NULL, `unitName` TEXT NOT NULL, `sellingPrice` TEXT, `declaredQuantity` TEXT NOT NULL, `batchNo` TEXT, `expiryDate` TEXT, `suggestionsJson` TEXT NOT NULL DEFAULT '[]', `vendorBarcodeUnregistered` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`lineKey`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_connected_delivery_lines_accountNo_connectionId_deliveryId_deliveryLineId` ON `connected_delivery_lines` (`accountNo`, `connectionId`, `deliveryId`, `deliveryLineId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connected_product_mappings` (`mappingKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL, `connectionId` TEXT NOT NULL, `vendorProductId` TEXT NOT NULL, `vendorProductRevision` INTEGER NOT NULL, `productMappingId` TEXT NOT NULL, `productId` TEXT NOT NULL, `productCode` TEXT NOT NULL, `productName` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`mappingKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connected_receipts` (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL, `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL, `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL, `receiptId` TEXT, `goodsReceivingId` TEXT, `goodsReceivingNo` TEXT, `error` TEXT, `confirmedAtMillis` INTEGER NOT NULL, `syncedAtMillis` INTEGER, `errorCode` TEXT, `collisionBarcode` TEXT, PRIMARY KEY(`operationId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_connected_receipts_accountNo_connectionId_deliveryId` ON `connected_receipts` (`accountNo`, `connectionId`, `deliveryId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connected_receipt_drafts` (`deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL, `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`deliveryKey`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_connected_receipt_drafts_accountNo_connectionId_deliveryId` ON `connected_receipt_drafts` (`accountNo`, `connectionId`, `deliveryId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connected_pending_stock` (`causationKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL, `operationId` TEXT NOT NULL, `deliveryLineId` TEXT NOT NULL, `productId` TEXT, `acceptedQuantity` TEXT NOT NULL, `stockMovementId` TEXT, `state` TEXT NOT NULL, PRIMARY KEY(`causationKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connected_receive_outbox` (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL, `aggregateKey` TEXT NOT NULL, `payloadVersion` INTEGER NOT NULL, `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER NOT NULL, `error` TEXT, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connected_mapping_replacement_outbox` (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL, `aggregateKey` TEXT NOT NULL, `payloadVersion` INTEGER NOT NULL, `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER NOT NULL, `error` TEXT, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parcel_status_outbox` (`operationId` TEXT NOT NULL, `inboundShipmentId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER NOT NULL, `error` TEXT, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2a8b3c8d69a4cedf371323f9d63d82c5')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `receive_drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `receive_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `receive_rejected`")
        connection.execSQL("DROP TABLE IF EXISTS `connected_deliveries`")
        connection.execSQL("DROP TABLE IF EXISTS `connected_delivery_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `connected_product_mappings`")
        connection.execSQL("DROP TABLE IF EXISTS `connected_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `connected_receipt_drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `connected_pending_stock`")
        connection.execSQL("DROP TABLE IF EXISTS `connected_receive_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `connected_mapping_replacement_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `parcel_status_outbox`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsReceiveDrafts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReceiveDrafts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsReceiveDrafts.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, 1))
        _columnsReceiveDrafts.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysReceiveDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReceiveDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReceiveDrafts: TableInfo = TableInfo("receive_drafts", _columnsReceiveDrafts,
            _foreignKeysReceiveDrafts, _indicesReceiveDrafts)
        val _existingReceiveDrafts: TableInfo = read(connection, "receive_drafts")
        if (!_infoReceiveDrafts.equals(_existingReceiveDrafts)) {
          return ValidationResult(false, """
              |receive_drafts(com.garnevel.quickreceive.data.QuickReceiveDraftEntity).
              | Expected:
              |${_infoReceiveDrafts}
              | Found:
              |${_existingReceiveDrafts}
              """.trimMargin())
        }
        val _columnsReceiveOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReceiveOutbox.put("goodsReceivingId", TableInfo.Column("goodsReceivingId", "TEXT",
            true, 1, null, 1))
        _columnsReceiveOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, 1))
        _columnsReceiveOutbox.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysReceiveOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReceiveOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReceiveOutbox: TableInfo = TableInfo("receive_outbox", _columnsReceiveOutbox,
            _foreignKeysReceiveOutbox, _indicesReceiveOutbox)
        val _existingReceiveOutbox: TableInfo = read(connection, "receive_outbox")
        if (!_infoReceiveOutbox.equals(_existingReceiveOutbox)) {
          return ValidationResult(false, """
              |receive_outbox(com.garnevel.quickreceive.data.QuickReceiveOutboxEntity).
              | Expected:
              |${_infoReceiveOutbox}
              | Found:
              |${_existingReceiveOutbox}
              """.trimMargin())
        }
        val _columnsReceiveRejected: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReceiveRejected.put("goodsReceivingId", TableInfo.Column("goodsReceivingId", "TEXT",
            true, 1, null, 1))
        _columnsReceiveRejected.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, 1))
        _columnsReceiveRejected.put("supplierName", TableInfo.Column("supplierName", "TEXT", true,
            0, null, 1))
        _columnsReceiveRejected.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0,
            null, 1))
        _columnsReceiveRejected.put("error", TableInfo.Column("error", "TEXT", true, 0, null, 1))
        _columnsReceiveRejected.put("rejectedAtMillis", TableInfo.Column("rejectedAtMillis",
            "INTEGER", true, 0, null, 1))
        val _foreignKeysReceiveRejected: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReceiveRejected: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReceiveRejected: TableInfo = TableInfo("receive_rejected", _columnsReceiveRejected,
            _foreignKeysReceiveRejected, _indicesReceiveRejected)
        val _existingReceiveRejected: TableInfo = read(connection, "receive_rejected")
        if (!_infoReceiveRejected.equals(_existingReceiveRejected)) {
          return ValidationResult(false, """
              |receive_rejected(com.garnevel.quickreceive.data.QuickReceiveRejectedEntity).
              | Expected:
              |${_infoReceiveRejected}
              | Found:
              |${_existingReceiveRejected}
              """.trimMargin())
        }
        val _columnsConnectedDeliveries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConnectedDeliveries.put("deliveryKey", TableInfo.Column("deliveryKey", "TEXT", true,
            1, null, 1))
        _columnsConnectedDeliveries.put("accountNo", TableInfo.Column("accountNo", "TEXT", true, 0,
            null, 1))
        _columnsConnectedDeliveries.put("connectionId", TableInfo.Column("connectionId", "TEXT",
            true, 0, null, 1))
        _columnsConnectedDeliveries.put("deliveryId", TableInfo.Column("deliveryId", "TEXT", true,
            0, null, 1))
        _columnsConnectedDeliveries.put("deliveryRevision", TableInfo.Column("deliveryRevision",
            "INTEGER", true, 0, null, 1))
        _columnsConnectedDeliveries.put("deliveryRevisionId", TableInfo.Column("deliveryRevisionId",
            "TEXT", true, 0, null, 1))
        _columnsConnectedDeliveries.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            1))
        _columnsConnectedDeliveries.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            0, null, 1))
        _columnsConnectedDeliveries.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0,
            null, 1))
        val _foreignKeysConnectedDeliveries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectedDeliveries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConnectedDeliveries.add(TableInfo.Index("index_connected_deliveries_accountNo_connectionId_deliveryId",
            true, listOf("accountNo", "connectionId", "deliveryId"), listOf("ASC", "ASC", "ASC")))
        val _infoConnectedDeliveries: TableInfo = TableInfo("connected_deliveries",
            _columnsConnectedDeliveries, _foreignKeysConnectedDeliveries, _indicesConnectedDeliveries)
        val _existingConnectedDeliveries: TableInfo = read(connection, "connected_deliveries")
        if (!_infoConnectedDeliveries.equals(_existingConnectedDeliveries)) {
          return ValidationResult(false, """
              |connected_deliveries(com.garnevel.quickreceive.data.ConnectedDeliveryEntity).
              | Expected:
              |${_infoConnectedDeliveries}
              | Found:
              |${_existingConnectedDeliveries}
              """.trimMargin())
        }
        val _columnsConnectedDeliveryLines: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConnectedDeliveryLines.put("lineKey", TableInfo.Column("lineKey", "TEXT", true, 1,
            null, 1))
        _columnsConnectedDeliveryLines.put("deliveryKey", TableInfo.Column("deliveryKey", "TEXT",
            true, 0, null, 1))
        _columnsConnectedDeliveryLines.put("accountNo", TableInfo.Column("accountNo", "TEXT", true,
            0, null, 1))
        _columnsConnectedDeliveryLines.put("connectionId", TableInfo.Column("connectionId", "TEXT",
            true, 0, null, 1))
        _columnsConnectedDeliveryLines.put("deliveryId", TableInfo.Column("deliveryId", "TEXT",
            true, 0, null, 1))
        _columnsConnectedDeliveryLines.put("deliveryLineId", TableInfo.Column("deliveryLineId",
            "TEXT", true, 0, null, 1))
        _columnsConnectedDeliveryLines.put("vendorProductId", TableInfo.Column("vendorProductId",
            "TEXT", true, 0, null, 1))
        _columnsConnectedDeliveryLines.put("vendorProductRevision",
            TableInfo.Column("vendorProductRevision", "INTEGER", true, 0, null, 1))
        _columnsConnectedDeliveryLines.put("sku", TableInfo.Column("sku", "TEXT", true, 0, null, 1))
        _columnsConnectedDeliveryLines.put("barcode", TableInfo.Column("barcode", "TEXT", false, 0,
            null, 1))
        _columnsConnectedDeliveryLines.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            1))
        _columnsConnectedDeliveryLines.put("unitName", TableInfo.Column("unitName", "TEXT", true, 0,
            null, 1))
        _columnsConnectedDeliveryLines.put("sellingPrice", TableInfo.Column("sellingPrice", "TEXT",
            false, 0, null, 1))
        _columnsConnectedDeliveryLines.put("declaredQuantity", TableInfo.Column("declaredQuantity",
            "TEXT", true, 0, null, 1))
        _columnsConnectedDeliveryLines.put("batchNo", TableInfo.Column("batchNo", "TEXT", false, 0,
            null, 1))
        _columnsConnectedDeliveryLines.put("expiryDate", TableInfo.Column("expiryDate", "TEXT",
            false, 0, null, 1))
        _columnsConnectedDeliveryLines.put("suggestionsJson", TableInfo.Column("suggestionsJson",
            "TEXT", true, 0, "'[]'", 1))
        _columnsConnectedDeliveryLines.put("vendorBarcodeUnregistered",
            TableInfo.Column("vendorBarcodeUnregistered", "INTEGER", true, 0, "0", 1))
        val _foreignKeysConnectedDeliveryLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectedDeliveryLines: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConnectedDeliveryLines.add(TableInfo.Index("index_connected_delivery_lines_accountNo_connectionId_deliveryId_deliveryLineId",
            true, listOf("accountNo", "connectionId", "deliveryId", "deliveryLineId"), listOf("ASC",
            "ASC", "ASC", "ASC")))
        val _infoConnectedDeliveryLines: TableInfo = TableInfo("connected_delivery_lines",
            _columnsConnectedDeliveryLines, _foreignKeysConnectedDeliveryLines,
            _indicesConnectedDeliveryLines)
        val _existingConnectedDeliveryLines: TableInfo = read(connection,
            "connected_delivery_lines")
        if (!_infoConnectedDeliveryLines.equals(_existingConnectedDeliveryLines)) {
          return ValidationResult(false, """
              |connected_delivery_lines(com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity).
              | Expected:
              |${_infoConnectedDeliveryLines}
              | Found:
              |${_existingConnectedDeliveryLines}
              """.trimMargin())
        }
        val _columnsConnectedProductMappings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConnectedProductMappings.put("mappingKey", TableInfo.Column("mappingKey", "TEXT",
            true, 1, null, 1))
        _columnsConnectedProductMappings.put("accountNo", TableInfo.Column("accountNo", "TEXT", true,
            0, null, 1))
        _columnsConnectedProductMappings.put("connectionId", TableInfo.Column("connectionId", "TEXT",
            true, 0, null, 1))
        _columnsConnectedProductMappings.put("vendorProductId", TableInfo.Column("vendorProductId",
            "TEXT", true, 0, null, 1))
        _columnsConnectedProductMappings.put("vendorProductRevision",
            TableInfo.Column("vendorProductRevision", "INTEGER", true, 0, null, 1))
        _columnsConnectedProductMappings.put("productMappingId", TableInfo.Column("productMappingId",
            "TEXT", true, 0, null, 1))
        _columnsConnectedProductMappings.put("productId", TableInfo.Column("productId", "TEXT", true,
            0, null, 1))
        _columnsConnectedProductMappings.put("productCode", TableInfo.Column("productCode", "TEXT",
            true, 0, null, 1))
        _columnsConnectedProductMappings.put("productName", TableInfo.Column("productName", "TEXT",
            true, 0, null, 1))
        _columnsConnectedProductMappings.put("isActive", TableInfo.Column("isActive", "INTEGER",
            true, 0, null, 1))
        _columnsConnectedProductMappings.put("updatedAtMillis", TableInfo.Column("updatedAtMillis",
            "INTEGER", true, 0, null, 1))
        val _foreignKeysConnectedProductMappings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectedProductMappings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConnectedProductMappings: TableInfo = TableInfo("connected_product_mappings",
            _columnsConnectedProductMappings, _foreignKeysConnectedProductMappings,
            _indicesConnectedProductMappings)
        val _existingConnectedProductMappings: TableInfo = read(connection,
            "connected_product_mappings")
        if (!_infoConnectedProductMappings.equals(_existingConnectedProductMappings)) {
          return ValidationResult(false, """
              |connected_product_mappings(com.garnevel.quickreceive.data.ConnectedProductMappingEntity).
              | Expected:
              |${_infoConnectedProductMappings}
              | Found:
              |${_existingConnectedProductMappings}
              """.trimMargin())
        }
        val _columnsConnectedReceipts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConnectedReceipts.put("operationId", TableInfo.Column("operationId", "TEXT", true, 1,
            null, 1))
        _columnsConnectedReceipts.put("accountNo", TableInfo.Column("accountNo", "TEXT", true, 0,
            null, 1))
        _columnsConnectedReceipts.put("connectionId", TableInfo.Column("connectionId", "TEXT", true,
            0, null, 1))
        _columnsConnectedReceipts.put("deliveryId", TableInfo.Column("deliveryId", "TEXT", true, 0,
            null, 1))
        _columnsConnectedReceipts.put("payloadHash", TableInfo.Column("payloadHash", "TEXT", true, 0,
            null, 1))
        _columnsConnectedReceipts.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, 1))
        _columnsConnectedReceipts.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsConnectedReceipts.put("receiptId", TableInfo.Column("receiptId", "TEXT", false, 0,
            null, 1))
        _columnsConnectedReceipts.put("goodsReceivingId", TableInfo.Column("goodsReceivingId",
            "TEXT", false, 0, null, 1))
        _columnsConnectedReceipts.put("goodsReceivingNo", TableInfo.Column("goodsReceivingNo",
            "TEXT", false, 0, null, 1))
        _columnsConnectedReceipts.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        _columnsConnectedReceipts.put("confirmedAtMillis", TableInfo.Column("confirmedAtMillis",
            "INTEGER", true, 0, null, 1))
        _columnsConnectedReceipts.put("syncedAtMillis", TableInfo.Column("syncedAtMillis", "INTEGER",
            false, 0, null, 1))
        _columnsConnectedReceipts.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0,
            null, 1))
        _columnsConnectedReceipts.put("collisionBarcode", TableInfo.Column("collisionBarcode", "TEXT",
            false, 0, null, 1))
        val _foreignKeysConnectedReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectedReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConnectedReceipts.add(TableInfo.Index("index_connected_receipts_accountNo_connectionId_deliveryId",
            true, listOf("accountNo", "connectionId", "deliveryId"), listOf("ASC", "ASC", "ASC")))
        val _infoConnectedReceipts: TableInfo = TableInfo("connected_receipts",
            _columnsConnectedReceipts, _foreignKeysConnectedReceipts, _indicesConnectedReceipts)
        val _existingConnectedReceipts: TableInfo = read(connection, "connected_receipts")
        if (!_infoConnectedReceipts.equals(_existingConnectedReceipts)) {
          return ValidationResult(false, """
              |connected_receipts(com.garnevel.quickreceive.data.ConnectedReceiptEntity).
              | Expected:
              |${_infoConnectedReceipts}
              | Found:
              |${_existingConnectedReceipts}
              """.trimMargin())
        }
        val _columnsConnectedReceiptDrafts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConnectedReceiptDrafts.put("deliveryKey", TableInfo.Column("deliveryKey", "TEXT",
            true, 1, null, 1))
        _columnsConnectedReceiptDrafts.put("accountNo", TableInfo.Column("accountNo", "TEXT", true,
            0, null, 1))
        _columnsConnectedReceiptDrafts.put("connectionId", TableInfo.Column("connectionId", "TEXT",
            true, 0, null, 1))
        _columnsConnectedReceiptDrafts.put("deliveryId", TableInfo.Column("deliveryId", "TEXT", true,
            0, null, 1))
        _columnsConnectedReceiptDrafts.put("payloadJson", TableInfo.Column("payloadJson", "TEXT",
            true, 0, null, 1))
        _columnsConnectedReceiptDrafts.put("updatedAtMillis", TableInfo.Column("updatedAtMillis",
            "INTEGER", true, 0, null, 1))
        val _foreignKeysConnectedReceiptDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectedReceiptDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConnectedReceiptDrafts.add(TableInfo.Index("index_connected_receipt_drafts_accountNo_connectionId_deliveryId",
            true, listOf("accountNo", "connectionId", "deliveryId"), listOf("ASC", "ASC", "ASC")))
        val _infoConnectedReceiptDrafts: TableInfo = TableInfo("connected_receipt_drafts",
            _columnsConnectedReceiptDrafts, _foreignKeysConnectedReceiptDrafts,
            _indicesConnectedReceiptDrafts)
        val _existingConnectedReceiptDrafts: TableInfo = read(connection,
            "connected_receipt_drafts")
        if (!_infoConnectedReceiptDrafts.equals(_existingConnectedReceiptDrafts)) {
          return ValidationResult(false, """
              |connected_receipt_drafts(com.garnevel.quickreceive.data.ConnectedReceiptDraftEntity).
              | Expected:
              |${_infoConnectedReceiptDrafts}
              | Found:
              |${_existingConnectedReceiptDrafts}
              """.trimMargin())
        }
        val _columnsConnectedPendingStock: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConnectedPendingStock.put("causationKey", TableInfo.Column("causationKey", "TEXT",
            true, 1, null, 1))
        _columnsConnectedPendingStock.put("accountNo", TableInfo.Column("accountNo", "TEXT", true, 0,
            null, 1))
        _columnsConnectedPendingStock.put("operationId", TableInfo.Column("operationId", "TEXT", true,
            0, null, 1))
        _columnsConnectedPendingStock.put("deliveryLineId", TableInfo.Column("deliveryLineId", "TEXT",
            true, 0, null, 1))
        _columnsConnectedPendingStock.put("productId", TableInfo.Column("productId", "TEXT", false,
            0, null, 1))
        _columnsConnectedPendingStock.put("acceptedQuantity", TableInfo.Column("acceptedQuantity",
            "TEXT", true, 0, null, 1))
        _columnsConnectedPendingStock.put("stockMovementId", TableInfo.Column("stockMovementId",
            "TEXT", false, 0, null, 1))
        _columnsConnectedPendingStock.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            1))
        val _foreignKeysConnectedPendingStock: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectedPendingStock: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConnectedPendingStock: TableInfo = TableInfo("connected_pending_stock",
            _columnsConnectedPendingStock, _foreignKeysConnectedPendingStock,
            _indicesConnectedPendingStock)
        val _existingConnectedPendingStock: TableInfo = read(connection, "connected_pending_stock")
        if (!_infoConnectedPendingStock.equals(_existingConnectedPendingStock)) {
          return ValidationResult(false, """
              |connected_pending_stock(com.garnevel.quickreceive.data.ConnectedPendingStockEntity).
              | Expected:
              |${_infoConnectedPendingStock}
              | Found:
              |${_existingConnectedPendingStock}
              """.trimMargin())
        }
        val _columnsConnectedReceiveOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsConnectedReceiveOutbox.put("operationId", TableInfo.Column("operationId", "TEXT",
            true, 1, null, 1))
        _columnsConnectedReceiveOutbox.put("accountNo", TableInfo.Column("accountNo", "TEXT", true,
            0, null, 1))
        _columnsConnectedReceiveOutbox.put("aggregateKey", TableInfo.Column("aggregateKey", "TEXT",
            true, 0, null, 1))
        _columnsConnectedReceiveOutbox.put("payloadVersion", TableInfo.Column("payloadVersion",
            "INTEGER", true, 0, null, 1))
        _columnsConnectedReceiveOutbox.put("payloadHash", TableInfo.Column("payloadHash", "TEXT",
            true, 0, null, 1))
        _columnsConnectedReceiveOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT",
            true, 0, null, 1))
        _columnsConnectedReceiveOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            1))
        _columnsConnectedReceiveOutbox.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
            true, 0, null, 1))
        _columnsConnectedReceiveOutbox.put("nextAttemptAtMillis",
            TableInfo.Column("nextAttemptAtMillis", "INTEGER", true, 0, null, 1))
        _columnsConnectedReceiveOutbox.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
            1))
        _columnsConnectedReceiveOutbox.put("createdAtMillis", TableInfo.Column("createdAtMillis",
            "INTEGER", true, 0, null, 1))
        val _foreignKeysConnectedReceiveOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectedReceiveOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConnectedReceiveOutbox: TableInfo = TableInfo("connected_receive_outbox",
            _columnsConnectedReceiveOutbox, _foreignKeysConnectedReceiveOutbox,
            _indicesConnectedReceiveOutbox)
        val _existingConnectedReceiveOutbox: TableInfo = read(connection, "connected_receive_outbox")
        if (!_infoConnectedReceiveOutbox.equals(_existingConnectedReceiveOutbox)) {
          return ValidationResult(false, """
              |connected_receive_outbox(com.garnevel.quickreceive.data.ConnectedReceiveOutboxEntity).
              | Expected:
              |${_infoConnectedReceiveOutbox}
              | Found:
              |${_existingConnectedReceiveOutbox}
              """.trimMargin())
        }
        val _columnsConnectedMappingReplacementOutbox: MutableMap<String, TableInfo.Column> =
            LinkedHashMap()
        _columnsConnectedMappingReplacementOutbox.put("operationId", TableInfo.Column("operationId",
            "TEXT", true, 1, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("accountNo", TableInfo.Column("accountNo",
            "TEXT", true, 0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("aggregateKey", TableInfo.Column("aggregateKey",
            "TEXT", true, 0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("payloadVersion",
            TableInfo.Column("payloadVersion", "INTEGER", true, 0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("payloadHash", TableInfo.Column("payloadHash",
            "TEXT", true, 0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("payloadJson", TableInfo.Column("payloadJson",
            "TEXT", true, 0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("state", TableInfo.Column("state", "TEXT", true,
            0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("attemptCount",
            TableInfo.Column("attemptCount", "INTEGER", true, 0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("nextAttemptAtMillis",
            TableInfo.Column("nextAttemptAtMillis", "INTEGER", true, 0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("error", TableInfo.Column("error", "TEXT", false,
            0, null, 1))
        _columnsConnectedMappingReplacementOutbox.put("createdAtMillis",
            TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, 1))
        val _foreignKeysConnectedMappingReplacementOutbox: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf()
        val _indicesConnectedMappingReplacementOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConnectedMappingReplacementOutbox: TableInfo =
            TableInfo("connected_mapping_replacement_outbox", _columnsConnectedMappingReplacementOutbox,
            _foreignKeysConnectedMappingReplacementOutbox, _indicesConnectedMappingReplacementOutbox)
        val _existingConnectedMappingReplacementOutbox: TableInfo =
            read(connection, "connected_mapping_replacement_outbox")
        if (!_infoConnectedMappingReplacementOutbox.equals(_existingConnectedMappingReplacementOutbox)) {
          return ValidationResult(false, """
              |connected_mapping_replacement_outbox(com.garnevel.quickreceive.data.ConnectedMappingReplacementOutboxEntity).
              | Expected:
              |${_infoConnectedMappingReplacementOutbox}
              | Found:
              |${_existingConnectedMappingReplacementOutbox}
              """.trimMargin())
        }
        val _columnsParcelStatusOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsParcelStatusOutbox.put("operationId", TableInfo.Column("operationId", "TEXT", true, 1,
            null, 1))
        _columnsParcelStatusOutbox.put("inboundShipmentId", TableInfo.Column("inboundShipmentId",
            "TEXT", true, 0, null, 1))
        _columnsParcelStatusOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, 1))
        _columnsParcelStatusOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsParcelStatusOutbox.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
            true, 0, null, 1))
        _columnsParcelStatusOutbox.put("nextAttemptAtMillis",
            TableInfo.Column("nextAttemptAtMillis", "INTEGER", true, 0, null, 1))
        _columnsParcelStatusOutbox.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        _columnsParcelStatusOutbox.put("createdAtMillis", TableInfo.Column("createdAtMillis",
            "INTEGER", true, 0, null, 1))
        val _foreignKeysParcelStatusOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParcelStatusOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoParcelStatusOutbox: TableInfo = TableInfo("parcel_status_outbox",
            _columnsParcelStatusOutbox, _foreignKeysParcelStatusOutbox, _indicesParcelStatusOutbox)
        val _existingParcelStatusOutbox: TableInfo = read(connection, "parcel_status_outbox")
        if (!_infoParcelStatusOutbox.equals(_existingParcelStatusOutbox)) {
          return ValidationResult(false, """
              |parcel_status_outbox(com.garnevel.quickreceive.data.ParcelStatusOutboxEntity).
              | Expected:
              |${_infoParcelStatusOutbox}
              | Found:
              |${_existingParcelStatusOutbox}
              """.trimMargin())
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "receive_drafts",
        "receive_outbox", "receive_rejected", "connected_deliveries", "connected_delivery_lines",
        "connected_product_mappings", "connected_receipts", "connected_receipt_drafts",
        "connected_pending_stock", "connected_receive_outbox", "connected_mapping_replacement_outbox",
        "parcel_status_outbox")
  }

  public override fun clearAllTables() {
    super.performClear(false, "receive_drafts", "receive_outbox", "receive_rejected",
        "connected_deliveries", "connected_delivery_lines", "connected_product_mappings",
        "connected_receipts", "connected_receipt_drafts", "connected_pending_stock",
        "connected_receive_outbox", "connected_mapping_replacement_outbox", "parcel_status_outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(QuickReceiveDao::class, QuickReceiveDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): QuickReceiveDao = _quickReceiveDao.value
}
