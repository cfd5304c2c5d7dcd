package com.garnevel.quickreceive.data

import android.util.Base64
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.garnevel.core.stockops.ConnectedMappingReplaceRequest
import com.garnevel.core.stockops.ConnectedProductDraftDto
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.ConnectedReceiptLineSubmitDto
import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedSuggestedProductDto
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.OwnershipMode
import com.garnevel.core.stockops.ParcelConditionDto
import com.garnevel.core.stockops.QuickReceiveAttachment
import com.garnevel.core.stockops.QuickReceiveChargeKind
import com.garnevel.core.stockops.QuickReceiveDocumentCharge
import com.garnevel.core.stockops.QuickReceiveLine
import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import java.math.BigDecimal
import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * decodeValidatedConnectedOutbox accepts only rows whose payloadVersion equals this value. A row
 * with any other version is rejected, not converted.
 */
private const val ConnectedReceiptPayloadVersion = 1

/**
 * decodeValidatedConnectedMappingReplacementOutbox accepts only rows whose payloadVersion equals
 * this value.
 */
private const val ConnectedMappingReplacementPayloadVersion = 1

private const val ActiveDraftId = "active"

private const val DraftSliceBytes = 512 * 1024

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `receive_rejected`
            (`goodsReceivingId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL,
             `supplierName` TEXT NOT NULL, `errorCode` TEXT, `error` TEXT NOT NULL,
             `rejectedAtMillis` INTEGER NOT NULL,
             PRIMARY KEY(`goodsReceivingId`))
            """.trimIndent()
        )
    }
}

/**
 * Room checks the resulting schema against its entities, so these definitions must match them
 * column for column.
 */
val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_deliveries`
            (`deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL,
             `deliveryRevision` INTEGER NOT NULL, `deliveryRevisionId` TEXT NOT NULL,
             `status` TEXT NOT NULL, `displayName` TEXT NOT NULL,
             `updatedAt` TEXT NOT NULL, PRIMARY KEY(`deliveryKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_delivery_lines`
            (`lineKey` TEXT NOT NULL, `deliveryKey` TEXT NOT NULL,
             `deliveryLineId` TEXT NOT NULL, `vendorProductId` TEXT NOT NULL,
             `vendorProductRevision` INTEGER NOT NULL, `sku` TEXT NOT NULL,
             `barcode` TEXT, `name` TEXT NOT NULL, `unitName` TEXT NOT NULL,
             `sellingPrice` TEXT, `declaredQuantity` TEXT NOT NULL,
             `batchNo` TEXT, `expiryDate` TEXT,
             PRIMARY KEY(`lineKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_product_mappings`
            (`mappingKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `connectionId` TEXT NOT NULL, `vendorProductId` TEXT NOT NULL,
             `vendorProductRevision` INTEGER NOT NULL, `productMappingId` TEXT NOT NULL,
             `productId` TEXT NOT NULL, `productCode` TEXT NOT NULL,
             `productName` TEXT NOT NULL, `isActive` INTEGER NOT NULL,
             `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`mappingKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_receipts`
            (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL,
             `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL,
             `state` TEXT NOT NULL, `receiptId` TEXT, `goodsReceivingId` TEXT,
             `goodsReceivingNo` TEXT, `error` TEXT, `confirmedAtMillis` INTEGER NOT NULL,
             `syncedAtMillis` INTEGER, PRIMARY KEY(`operationId`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_receipt_drafts`
            (`deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `payloadJson` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL,
             PRIMARY KEY(`deliveryKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_pending_stock`
            (`causationKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `operationId` TEXT NOT NULL, `deliveryLineId` TEXT NOT NULL,
             `productId` TEXT, `acceptedQuantity` TEXT NOT NULL,
             `stockMovementId` TEXT, `state` TEXT NOT NULL,
             PRIMARY KEY(`causationKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_receive_outbox`
            (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `aggregateKey` TEXT NOT NULL, `payloadVersion` INTEGER NOT NULL,
             `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL,
             `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL,
             `nextAttemptAtMillis` INTEGER NOT NULL, `error` TEXT,
             `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))
        """.trimIndent())
    }
}

val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // This allows only one receipt per account, connection and delivery. Creating the index
        // fails if existing rows already repeat that triple.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_connected_receipts_accountNo_connectionId_deliveryId` " +
                "ON `connected_receipts` (`accountNo`, `connectionId`, `deliveryId`)",
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `connected_mapping_replacement_outbox`
            (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `aggregateKey` TEXT NOT NULL, `payloadVersion` INTEGER NOT NULL,
             `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL,
             `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL,
             `nextAttemptAtMillis` INTEGER NOT NULL, `error` TEXT,
             `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))
            """.trimIndent(),
        )
    }
}

val MIGRATION_4_5: Migration = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The table is rebuilt rather than altered. The new NOT NULL columns have no default, and
        // SQLite cannot add such columns to a table that already has rows.
        db.execSQL(
            """
            CREATE TABLE `connected_delivery_lines_v5`
            (`lineKey` TEXT NOT NULL, `deliveryKey` TEXT NOT NULL,
             `accountNo` TEXT NOT NULL, `connectionId` TEXT NOT NULL,
             `deliveryId` TEXT NOT NULL, `deliveryLineId` TEXT NOT NULL,
             `vendorProductId` TEXT NOT NULL, `vendorProductRevision` INTEGER NOT NULL,
             `sku` TEXT NOT NULL, `barcode` TEXT, `name` TEXT NOT NULL,
             `unitName` TEXT NOT NULL, `sellingPrice` TEXT,
             `declaredQuantity` TEXT NOT NULL, `batchNo` TEXT, `expiryDate` TEXT,
             PRIMARY KEY(`lineKey`))
            """.trimIndent(),
        )
        // Lines are joined on the old deliveryKey, so this copy must run before
        // connected_deliveries is rekeyed further down. A line whose deliveryKey matches no
        // delivery is not copied and is lost when the old table is dropped. New keys take the form
        // "accountNo|connectionId|deliveryId|deliveryLineId".
        db.execSQL(
            """
            INSERT INTO `connected_delivery_lines_v5`
            SELECT d.`accountNo` || '|' || d.`connectionId` || '|' || d.`deliveryId` || '|' || l.`deliveryLineId`,
                   d.`accountNo` || '|' || d.`connectionId` || '|' || d.`deliveryId`,
                   d.`accountNo`, d.`connectionId`, d.`deliveryId`, l.`deliveryLineId`,
                   l.`vendorProductId`, l.`vendorProductRevision`, l.`sku`, l.`barcode`,
                   l.`name`, l.`unitName`, l.`sellingPrice`, l.`declaredQuantity`,
                   l.`batchNo`, l.`expiryDate`
            FROM `connected_delivery_lines` l
            INNER JOIN `connected_deliveries` d ON d.`deliveryKey` = l.`deliveryKey`
            """.trimIndent(),
        )
        db.execSQL("DROP TABLE `connected_delivery_lines`")
        db.execSQL("ALTER TABLE `connected_delivery_lines_v5` RENAME TO `connected_delivery_lines`")
        db.execSQL(
            "CREATE UNIQUE INDEX `index_connected_delivery_lines_accountNo_connectionId_deliveryId_deliveryLineId` " +
                "ON `connected_delivery_lines` (`accountNo`, `connectionId`, `deliveryId`, `deliveryLineId`)",
        )

        db.execSQL(
            """
            CREATE TABLE `connected_receipt_drafts_v5`
            (`deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL,
             `payloadJson` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL,
             PRIMARY KEY(`deliveryKey`))
            """.trimIndent(),
        )
        // This copy also joins on the old deliveryKey, and on accountNo as well. A draft whose
        // account differs from its delivery's is dropped along with any orphans.
        db.execSQL(
            """
            INSERT INTO `connected_receipt_drafts_v5`
            SELECT d.`accountNo` || '|' || d.`connectionId` || '|' || d.`deliveryId`,
                   d.`accountNo`, d.`connectionId`, d.`deliveryId`, r.`payloadJson`, r.`updatedAtMillis`
            FROM `connected_receipt_drafts` r
            INNER JOIN `connected_deliveries` d
                ON d.`deliveryKey` = r.`deliveryKey`
               AND d.`accountNo` = r.`accountNo`
            """.trimIndent(),
        )
        db.execSQL("DROP TABLE `connected_receipt_drafts`")
        db.execSQL("ALTER TABLE `connected_receipt_drafts_v5` RENAME TO `connected_receipt_drafts`")
        db.execSQL(
            "CREATE UNIQUE INDEX `index_connected_receipt_drafts_accountNo_connectionId_deliveryId` " +
                "ON `connected_receipt_drafts` (`accountNo`, `connectionId`, `deliveryId`)",
        )

        // This runs only after both copies above, because they still need the old keys. If two
        // deliveries share accountNo, connectionId and deliveryId, this update fails on the
        // primary key and the whole migration aborts.
        db.execSQL(
            "UPDATE `connected_deliveries` SET `deliveryKey` = " +
                "`accountNo` || '|' || `connectionId` || '|' || `deliveryId`",
        )
        db.execSQL(
            "CREATE UNIQUE INDEX `index_connected_deliveries_accountNo_connectionId_deliveryId` " +
                "ON `connected_deliveries` (`accountNo`, `connectionId`, `deliveryId`)",
        )
    }
}

val MIGRATION_5_6: Migration = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Per-line product suggestions and barcode-unregistered flag, plus a
        // typed error code on connected receipts.
        db.execSQL(
            "ALTER TABLE `connected_delivery_lines` ADD COLUMN " +
                "`suggestionsJson` TEXT NOT NULL DEFAULT '[]'",
        )
        db.execSQL(
            "ALTER TABLE `connected_delivery_lines` ADD COLUMN " +
                "`vendorBarcodeUnregistered` INTEGER NOT NULL DEFAULT 0",
        )
        db.execSQL("ALTER TABLE `connected_receipts` ADD COLUMN `errorCode` TEXT")
    }
}

val MIGRATION_6_7: Migration = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `connected_receipts` ADD COLUMN `collisionBarcode` TEXT")
    }
}

val MIGRATION_7_8: Migration = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `parcel_status_outbox`
            (`operationId` TEXT NOT NULL, `inboundShipmentId` TEXT NOT NULL,
             `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL,
             `attemptCount` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER NOT NULL,
             `error` TEXT, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))
            """.trimIndent(),
        )
    }
}

/**
 * JSONObject.put with a null value removes the key, so nullable fields are omitted rather than
 * written as null. The decoder reads them back with optStringOrNull. Decimals use toPlainString,
 * so 1E+3 is stored as "1000".
 */
fun encodeConnectedReceiptPayload(request: ConnectedReceiptSubmitRequest): JSONObject =
    JSONObject()
        .put("operationId", request.operationId.toString())
        .put("accountNo", request.accountNo)
        .put("connectionId", request.connectionId.toString())
        .put("deliveryId", request.deliveryId.toString())
        .put("deliveryRevision", request.deliveryRevision)
        .put("deliveryRevisionId", request.deliveryRevisionId.toString())
        .put("receiverName", request.receiverName)
        .put("receiverEmployeeId", request.receiverEmployeeId?.toString())
        .put("receiptNote", request.receiptNote)
        .put("lines", JSONArray(request.lines.map { line ->
            JSONObject()
                .put("deliveryLineId", line.deliveryLineId.toString())
                .put("vendorProductId", line.vendorProductId.toString())
                .put("productId", line.productId?.toString())
                .put("productMappingId", line.productMappingId?.toString())
                .put("declaredQuantity", line.declaredQuantity.toPlainString())
                .put("acceptedQuantity", line.acceptedQuantity.toPlainString())
                .put("note", line.note)
                .put("registerVendorBarcode", line.registerVendorBarcode)
                .put("createProduct", line.createProduct?.let { draft ->
                    JSONObject()
                        .put("name", draft.name)
                        .put("code", draft.code)
                        .put("barcode", draft.barcode)
                        .put("categoryId", draft.categoryId?.toString())
                        .put("sellingPrice", draft.sellingPrice?.toPlainString())
                        .put("taxId", draft.taxId?.toString())
                })
        }))
        .put("attachments", JSONArray(request.attachments.map { evidence ->
            JSONObject()
                .put("evidenceId", evidence.evidenceId.toString())
                .put("storeId", evidence.storeId)
                .put("contentType", evidence.contentType)
                .put("note", evidence.note)
                .put("fileName", evidence.fileName)
                .put("contentBase64", evidence.contentBase64)
                .put("contentSha256", evidence.contentSha256)
        }))

/**
 * A missing or malformed required field throws and fails the whole payload. registerVendorBarcode
 * defaults to true when absent. A malformed receiverEmployeeId becomes null rather than throwing.
 */
fun decodeConnectedReceiptPayload(json: JSONObject): ConnectedReceiptSubmitRequest =
    ConnectedReceiptSubmitRequest(
        operationId = UUID.fromString(json.getString("operationId")),
        accountNo = json.getString("accountNo"),
        connectionId = UUID.fromString(json.getString("connectionId")),
        deliveryId = UUID.fromString(json.getString("deliveryId")),
        deliveryRevision = json.getLong("deliveryRevision"),
        deliveryRevisionId = UUID.fromString(json.getString("deliveryRevisionId")),
        receiverName = json.getString("receiverName"),
        lines = json.getJSONArray("lines").mapObjects { item ->
            ConnectedReceiptLineSubmitDto(
                deliveryLineId = UUID.fromString(item.getString("deliveryLineId")),
                vendorProductId = UUID.fromString(item.getString("vendorProductId")),
                productId = item.optStringOrNull("productId")?.let(UUID::fromString),
                productMappingId = item.optStringOrNull("productMappingId")?.let(UUID::fromString),
                declaredQuantity = BigDecimal(item.getString("declaredQuantity")),
                acceptedQuantity = BigDecimal(item.getString("acceptedQuantity")),
                note = item.optStringOrNull("note"),
                registerVendorBarcode = item.optBoolean("registerVendorBarcode", true),
                createProduct = item.optJSONObject("createProduct")?.let { draftJson ->
                    ConnectedProductDraftDto(
                        name = draftJson.getString("name"),
                        code = draftJson.getString("code"),
                        barcode = draftJson.optStringOrNull("barcode"),
                        categoryId = draftJson.optStringOrNull("categoryId")?.let(UUID::fromString),
                        sellingPrice = draftJson.optStringOrNull("sellingPrice")?.let(::BigDecimal),
                        taxId = draftJson.optStringOrNull("taxId")?.let(UUID::fromString),
                    )
                },
            )
        },
        attachments = json.getJSONArray("attachments").mapObjects { item ->
            ConnectedReceiptEvidenceDto(
                evidenceId = UUID.fromString(item.getString("evidenceId")),
                storeId = item.getString("storeId"),
                contentType = item.optStringOrNull("contentType"),
                note = item.optStringOrNull("note"),
                fileName = item.optStringOrNull("fileName"),
                contentBase64 = item.optStringOrNull("contentBase64"),
                contentSha256 = item.optStringOrNull("contentSha256"),
            )
        },
        receiptNote = json.optStringOrNull("receiptNote"),
        receiverEmployeeId = json.optStringOrNull("receiverEmployeeId")
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() },
    )

/** Resolved-product suggestions round-trip through the row as a JSON array. */
fun encodeSuggestions(items: List<ConnectedSuggestedProductDto>): String = JSONArray(
    items.map { item ->
        JSONObject()
            .put("productId", item.productId.toString())
            .put("code", item.code)
            .put("sku", item.sku)
            .put("name", item.name)
            .put("sellingPrice", item.sellingPrice?.toPlainString())
            .put("isConsignment", item.isConsignment)
            .put("matchedOn", item.matchedOn)
    },
).toString()

/**
 * One malformed entry empties the whole list rather than dropping only that entry. The column
 * default '[]' decodes to an empty list.
 */
fun decodeSuggestions(json: String): List<ConnectedSuggestedProductDto> = runCatching {
    JSONArray(json).let { array ->
        array.mapObjects { item ->
            ConnectedSuggestedProductDto(
                productId = UUID.fromString(item.getString("productId")),
                code = item.getString("code"),
                sku = item.optStringOrNull("sku"),
                name = item.getString("name"),
                sellingPrice = item.optStringOrNull("sellingPrice")?.let(::BigDecimal),
                isConsignment = item.optBoolean("isConsignment", false),
                matchedOn = item.getString("matchedOn"),
            )
        }
    }
}.getOrDefault(emptyList())

/**
 * This produces uppercase hex SHA-256 of the UTF-8 bytes, always 64 characters. Signed bytes
 * format as unsigned, so byte -1 gives "FF" and byte 10 gives "0A".
 */
fun connectedPayloadHash(payload: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
    return bytes.joinToString(separator = "") { byte -> "%02X".format(byte) }
}

/**
 * Checks run in order: version, then account, then the hash before any parsing, then payload
 * fields against the row columns. Any mismatch throws IllegalArgumentException, and malformed JSON
 * or UUIDs throw from their parsers.
 */
fun decodeValidatedConnectedOutbox(
    row: ConnectedReceiveOutboxEntity,
    currentAccountNo: String,
): ConnectedReceiptSubmitRequest {
    require(row.payloadVersion == ConnectedReceiptPayloadVersion) {
        "Unsupported connected receipt payload version."
    }
    require(row.accountNo == currentAccountNo) {
        "Connected receipt outbox account does not match the provisioned account."
    }
    // The hash is checked before parsing and covers the exact stored string. Any change to
    // payloadJson, even reformatting with the same content, rejects the row.
    require(connectedPayloadHash(row.payloadJson) == row.payloadHash) {
        "Connected receipt outbox payload hash does not match its stored bytes."
    }
    val payload = decodeConnectedReceiptPayload(JSONObject(row.payloadJson))
    require(row.operationId == payload.operationId.toString()) {
        "Connected receipt operation metadata does not match its payload."
    }
    require(row.accountNo == payload.accountNo) {
        "Connected receipt account metadata does not match its payload."
    }
    // This uses the same "accountNo|connectionId|deliveryId" form that the 4 to 5 migration writes
    // into deliveryKey.
    require(
        row.aggregateKey == connectedAggregateKey(
            payload.accountNo,
            payload.connectionId,
            payload.deliveryId,
        ),
    ) { "Connected receipt aggregate metadata does not match its payload." }
    return payload
}

fun encodeConnectedMappingReplacementPayload(
    request: ConnectedMappingReplaceRequest,
): JSONObject = JSONObject()
    .put("operationId", request.operationId.toString())
    .put("accountNo", request.accountNo)
    .put("connectionId", request.connectionId.toString())
    .put("vendorProductId", request.vendorProductId.toString())
    .put("productId", request.productId.toString())
    .put("reason", request.reason)

fun decodeConnectedMappingReplacementPayload(
    json: JSONObject,
): ConnectedMappingReplaceRequest = ConnectedMappingReplaceRequest(
    operationId = UUID.fromString(json.getString("operationId")),
    accountNo = json.getString("accountNo"),
    connectionId = UUID.fromString(json.getString("connectionId")),
    vendorProductId = UUID.fromString(json.getString("vendorProductId")),
    productId = UUID.fromString(json.getString("productId")),
    reason = json.getString("reason"),
)

fun decodeValidatedConnectedMappingReplacementOutbox(
    row: ConnectedMappingReplacementOutboxEntity,
    currentAccountNo: String,
): ConnectedMappingReplaceRequest {
    require(row.payloadVersion == ConnectedMappingReplacementPayloadVersion) {
        "Unsupported connected mapping replacement payload version."
    }
    // Account and hash failures share one message, so the message alone does not say which check
    // failed.
    require(row.accountNo == currentAccountNo &&
        connectedPayloadHash(row.payloadJson) == row.payloadHash) {
        "Connected mapping replacement metadata is invalid."
    }
    val payload = decodeConnectedMappingReplacementPayload(JSONObject(row.payloadJson))
    require(
        row.operationId == payload.operationId.toString() &&
            row.accountNo == payload.accountNo &&
            row.aggregateKey == connectedMappingKey(
                payload.accountNo,
                payload.connectionId,
                payload.vendorProductId,
            ),
    ) { "Connected mapping replacement metadata does not match its payload." }
    return payload
}

private fun connectedDeliveryKey(accountNo: String, connectionId: UUID, deliveryId: UUID): String =
    "$accountNo|$connectionId|$deliveryId"

private fun connectedMappingKey(
    accountNo: String,
    connectionId: UUID,
    vendorProductId: UUID,
): String = "$accountNo|$connectionId|$vendorProductId"

private fun connectedAggregateKey(
    accountNo: String,
    connectionId: UUID,
    deliveryId: UUID,
): String = "$accountNo|$connectionId|$deliveryId"

private fun retryDelay(attempt: Int): Long = 1_000L shl attempt.coerceIn(0, 10)

/**
 * An absent note or employeeId is written as an explicit JSON null, so these keys are always
 * present.
 */
fun encodeParcelReceivePayload(
    receive: InboundShipmentReceive,
    photoPaths: List<String> = emptyList(),
): JSONObject = JSONObject()
    .put("inboundShipmentId", receive.inboundShipmentId.toString())
    .put("condition", receive.condition.wire)
    .put("note", receive.note ?: JSONObject.NULL)
    .put("employeeId", receive.employeeId?.toString() ?: JSONObject.NULL)
    .put("at", receive.at.toString())
    .put("photoPaths", JSONArray(photoPaths))

/**
 * Android's optString returns the text "null" for a JSONObject.NULL value, and
 * encodeParcelReceivePayload writes that value for a missing note or employeeId, hence the "null"
 * checks. A missing condition falls back to Good, and an unparsable employeeId becomes null
 * instead of failing. A missing or malformed "at" still throws.
 */
fun decodeParcelReceivePayload(json: JSONObject): InboundShipmentReceive = InboundShipmentReceive(
    inboundShipmentId = UUID.fromString(json.getString("inboundShipmentId")),
    condition = json.optString("condition")
        .takeUnless { it.isBlank() || it == "null" }
        ?.let { ParcelConditionDto.from(it) }
        ?: ParcelConditionDto.Good,
    note = json.optString("note").takeUnless { it.isBlank() || it == "null" },
    employeeId = json.optString("employeeId")
        .takeUnless { it.isBlank() || it == "null" }
        ?.let { runCatching { UUID.fromString(it) }.getOrNull() },
    at = OffsetDateTime.parse(json.getString("at")),
)

/**
 * A missing array yields an empty list, and blank entries are dropped.
 */
fun decodeParcelPhotoPaths(json: JSONObject): List<String> {
    val array = json.optJSONArray("photoPaths") ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        array.optString(index).takeUnless { it.isBlank() }
    }
}

/**
 * An empty charge list is stored as absent and decoded back to null, so empty and null do not
 * survive as distinct values. Attachment bytes use Base64 NO_WRAP, and decodeOutboxPayload reads
 * them back with the same flag.
 */
fun encodeOutboxPayload(request: QuickReceiveSubmitRequest): JSONObject = JSONObject()
    .put("goodsReceivingId", request.goodsReceivingId.toString())
    .put("purchaseOrderId", request.purchaseOrderId?.toString())
    .put("purchaseOrderNo", request.purchaseOrderNo)
    .put("supplierName", request.supplierName)
    .put("deliveryOrderNo", request.deliveryOrderNo)
    .put("invoiceNo", request.invoiceNo)
    .put("documentStoreId", request.documentStoreId)
    .put("storeId", request.storeId.toString())
    .put("date", request.date.toString())
    .put("note", request.note)
    .put("supplierId", request.supplierId?.toString())
    .put("ownershipMode", request.ownershipMode.name)
    .put("visitKind", request.visitKind.name)
    .put("receivedAt", request.receivedAt?.toString())
    .put("receivedByEmployeeId", request.receivedByEmployeeId?.toString())
    .put("paidAtDelivery", request.paidAtDelivery)
    .put("paidAmount", request.paidAmount?.toPlainString())
    .put(
        "documentCharges",
        request.documentCharges?.takeIf { it.isNotEmpty() }?.let { encodeDocumentCharges(it) },
    )
    .put("lines", JSONArray().apply {
        request.lines.forEach { line ->
            put(
                JSONObject()
                    .put("productId", line.productId.toString())
                    .put("barcode", line.barcode)
                    .put("productCode", line.productCode)
                    .put("productName", line.productName)
                    .put("rawProductText", line.rawProductText)
                    .put("unit", line.unit)
                    .put("isNew", line.isNew)
                    .put("quantityOrdered", line.quantityOrdered.toPlainString())
                    .put("quantityReceived", line.quantityReceived.toPlainString())
                    .put("quantityReturned", line.quantityReturned.toPlainString())
                    .put("unitCost", line.unitCost.toPlainString())
                    .put("sellingPrice", line.sellingPrice?.toPlainString())
                    .put("wasteQuantity", line.wasteQuantity.toPlainString())
                    .put("ownUseQuantity", line.ownUseQuantity.toPlainString())
                    .put("closingCountQuantity", line.closingCountQuantity.toPlainString()),
            )
        }
    })
    .put("attachments", JSONArray().apply {
        request.attachments.forEach { attachment ->
            put(
                JSONObject()
                    .put("storeId", attachment.storeId)
                    .put("fileName", attachment.fileName)
                    .put("type", attachment.type)
                    .put("note", attachment.note)
                    .put("extension", attachment.extension)
                    .put("contentBase64", Base64.encodeToString(attachment.content, Base64.NO_WRAP)),
            )
        }
    })

/**
 * Missing optional fields fall back to defaults. Quantities other than quantityReceived become 0,
 * unit becomes "each", ownershipMode becomes Purchased and visitKind becomes Delivery. An unknown
 * enum name also takes the default. Blank or missing attachment content decodes to an empty byte
 * array.
 */
fun decodeOutboxPayload(json: JSONObject): QuickReceiveSubmitRequest = QuickReceiveSubmitRequest(
    goodsReceivingId = UUID.fromString(json.getString("goodsReceivingId")),
    purchaseOrderId = json.optStringOrNull("purchaseOrderId")?.let(UUID::fromString),
    purchaseOrderNo = json.optStringOrNull("purchaseOrderNo"),
    supplierName = json.getString("supplierName"),
    deliveryOrderNo = json.optStringOrNull("deliveryOrderNo"),
    invoiceNo = json.optStringOrNull("invoiceNo"),
    documentStoreId = json.optStringOrNull("documentStoreId"),
    storeId = UUID.fromString(json.getString("storeId")),
    date = LocalDate.parse(json.getString("date")),
    note = json.optStringOrNull("note"),
    lines = json.getJSONArray("lines").mapObjects { line ->
        QuickReceiveLine(
            productId = UUID.fromString(line.getString("productId")),
            barcode = line.optString("barcode"),
            productCode = line.optString("productCode"),
            productName = line.optString("productName"),
            rawProductText = line.optStringOrNull("rawProductText"),
            unit = line.optString("unit", "each"),
            isNew = line.optBoolean("isNew", false),
            quantityOrdered = BigDecimal(line.optString("quantityOrdered", "0")),
            quantityReceived = BigDecimal(line.getString("quantityReceived")),
            quantityReturned = BigDecimal(line.optString("quantityReturned", "0")),
            unitCost = BigDecimal(line.optString("unitCost", "0")),
            sellingPrice = line.optStringOrNull("sellingPrice")?.let(::BigDecimal),
            wasteQuantity = BigDecimal(line.optString("wasteQuantity", "0")),
            ownUseQuantity = BigDecimal(line.optString("ownUseQuantity", "0")),
            closingCountQuantity = BigDecimal(line.optString("closingCountQuantity", "0")),
        )
    },
    attachments = json.getJSONArray("attachments").mapObjects { attachment ->
        QuickReceiveAttachment(
            storeId = attachment.optStringOrNull("storeId"),
            fileName = attachment.optString("fileName", "DN/Invoice photo"),
            type = attachment.optString("type", "DeliveryNote"),
            note = attachment.optStringOrNull("note"),
            extension = attachment.optStringOrNull("extension"),
            content = attachment.optString("contentBase64")
                .takeUnless { it.isBlank() }
                ?.let { Base64.decode(it, Base64.NO_WRAP) }
                ?: ByteArray(0),
        )
    },
    supplierId = json.optStringOrNull("supplierId")?.let(UUID::fromString),
    ownershipMode = json.optStringOrNull("ownershipMode")
        ?.let { runCatching { OwnershipMode.valueOf(it) }.getOrNull() }
        ?: OwnershipMode.Purchased,
    visitKind = json.optStringOrNull("visitKind")
        ?.let { runCatching { ConsignmentVisitKind.valueOf(it) }.getOrNull() }
        ?: ConsignmentVisitKind.Delivery,
    receivedAt = json.optStringOrNull("receivedAt")
        ?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
    receivedByEmployeeId = json.optStringOrNull("receivedByEmployeeId")
        ?.let { runCatching { UUID.fromString(it) }.getOrNull() },
    paidAtDelivery = json.optStringOrNull("paidAtDelivery"),
    paidAmount = json.optStringOrNull("paidAmount")?.toBigDecimalOrNull(),
    documentCharges = json.optJSONArray("documentCharges")
        ?.let { decodeDocumentCharges(it) }
        ?.takeIf { it.isNotEmpty() },
)

private fun encodeDocumentCharges(charges: List<QuickReceiveDocumentCharge>): JSONArray =
    JSONArray().apply {
        charges.forEach { charge ->
            put(
                JSONObject()
                    .put("description", charge.description)
                    .put("kind", charge.kind.name)
                    .put("rate", charge.rate?.toPlainString())
                    .put("taxableAmount", charge.taxableAmount?.toPlainString())
                    .put("amount", charge.amount.toPlainString()),
            )
        }
    }

/** Entries that are not objects or lack a parsable amount are skipped. */
private fun decodeDocumentCharges(array: JSONArray): List<QuickReceiveDocumentCharge> =
    (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        val amount = item.optStringOrNull("amount")?.toBigDecimalOrNull() ?: return@mapNotNull null
        QuickReceiveDocumentCharge(
            description = item.optString("description"),
            kind = QuickReceiveChargeKind.from(item.optStringOrNull("kind")),
            rate = item.optStringOrNull("rate")?.toBigDecimalOrNull(),
            taxableAmount = item.optStringOrNull("taxableAmount")?.toBigDecimalOrNull(),
            amount = amount,
        )
    }

/**
 * Absent keys, JSON null and blank strings all read as null, so an empty string written by an
 * encoder comes back as null. Non-string values are returned in their string form.
 */
private fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).ifBlank { null }

/**
 * This throws if any element is not an object, failing the whole decode. decodeDocumentCharges
 * skips such entries instead.
 */
private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    List(length()) { index -> transform(getJSONObject(index)) }

/** Runs [block], returning null on any failure except cancellation. */
private suspend fun <T> sendOrNull(block: suspend () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}
