package com.garnevel.quickreceive.ui

import android.util.Base64
import com.garnevel.core.stockops.ConsignmentCompliance
import com.garnevel.core.stockops.ConsignmentOpenSettlement
import com.garnevel.core.stockops.ConsignmentSettlementLineDto
import com.garnevel.core.stockops.ConsignmentVendorDto
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.PaidAtDelivery
import com.garnevel.core.stockops.QuickReceiveChargeKind
import com.garnevel.core.stockops.QuickReceiveDocumentCharge
import com.garnevel.core.stockops.QuickReceiveDocumentKind
import com.garnevel.core.stockops.QuickReceiveMatchSuggestion
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.R
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

// Restores a saved draft from its JSON form; the helpers below read optional
// strings and map JSON arrays.
class QuickReceiveViewModel {

    /**
     * Any exception thrown inside (malformed JSON, a missing or malformed required UUID, a
     * non-numeric BigDecimal, a bad date, bad Base64) makes the whole restore return null instead
     * of a partial state. Only the fields wrapped in their own runCatching or toBigDecimalOrNull
     * degrade to a default.
     */
    private fun decodeDraft(json: String, base: QuickReceiveUiState): QuickReceiveUiState? =
        runCatching {
            val root = JSONObject(json)
            // mergeReturnRows runs on the fully parsed list, so it sees every restored line at
            // once.
            val lines = root.optJSONArray("lines").mapObjects { line ->
                QuickReceiveLineUi(
                    productId = UUID.fromString(line.getString("productId")),
                    barcode = line.optString("barcode"),
                    productCode = line.optString("productCode"),
                    productName = line.optString("productName"),
                    rawProductText = line.optStringOrNull("rawProductText"),
                    unit = line.optString("unit", "each"),
                    costPrice = line.optString("unitCost", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                    expectedQuantity = line.optString("expectedQuantity", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                    quantity = line.optInt("quantity", 0).coerceAtLeast(0),
                    isNewProduct = line.optBoolean("isNew", false),
                    kind = runCatching {
                        // An unknown or missing kind name falls back to Receive instead of failing
                        // the row.
                        QuickReceiveLineKind.valueOf(line.optString("kind", QuickReceiveLineKind.Receive.name))
                    }.getOrDefault(QuickReceiveLineKind.Receive),
                    matchStatus = line.optString("matchStatus", "Matched"),
                    lineId = line.optString("lineId").takeIf { it.isNotBlank() }?.let(UUID::fromString) ?: Uuid7.next(),
                    sellingPrice = line.optStringOrNull("sellingPrice")?.toBigDecimalOrNull(),
                    vendorSellingPrice = line.optStringOrNull("vendorSellingPrice")?.toBigDecimalOrNull(),
                    returnQuantity = line.optInt("returnQuantity", 0).coerceAtLeast(0),
                    expectedReturns = line.optString("expectedReturnQuantity", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                    catalogueCost = line.optStringOrNull("catalogueCost")?.toBigDecimalOrNull(),
                    matchScore = if (line.has("matchScore") && !line.isNull("matchScore")) {
                        // The has/isNull guard is needed because optInt yields 0 for a missing
                        // key, which would be indistinguishable from a real score of 0. Absent or
                        // JSON null gives a null score.
                        line.optInt("matchScore")
                    } else {
                        null
                    },
                    suggestions = line.optJSONArray("suggestions").mapObjects { suggestion ->
                        QuickReceiveMatchSuggestion(
                            productId = UUID.fromString(suggestion.getString("productId")),
                            productCode = suggestion.optString("code"),
                            productName = suggestion.optString("name"),
                            score = suggestion.optInt("score", 0),
                            reasons = suggestion.optJSONArray("reasons")?.let { reasons ->
                                (0 until reasons.length()).mapNotNull { reasons.optString(it).ifBlank { null } }
                            }.orEmpty(),
                            catalogueCost = suggestion.optString("unitCost", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                            vendorSellingPrice = suggestion.optStringOrNull("sellingPrice")?.toBigDecimalOrNull(),
                        )
                    },
                )
            }.mergeReturnRows()
            // An unknown document type falls back to DeliveryNote. The id is required.
            val documents = root.optJSONArray("documents").mapObjects { document ->
                QuickReceiveDocumentUi(
                    id = UUID.fromString(document.getString("id")),
                    type = runCatching { QuickReceiveDocType.valueOf(document.optString("type")) }
                        .getOrDefault(QuickReceiveDocType.DeliveryNote),
                    title = document.optString("title"),
                    reference = document.optStringOrNull("ref"),
                    displayName = document.optString("fileName", "DN/Invoice photo"),
                    extension = document.optStringOrNull("extension"),
                    mimeType = document.optString("mimeType", "image/jpeg"),
                    storeId = document.optStringOrNull("storeId"),
                    contentBytes = document.optString("contentBase64").let {
                        // A blank or missing payload becomes an empty array. Invalid Base64 throws
                        // and loses the whole draft.
                        if (it.isBlank()) ByteArray(0) else Base64.decode(it, Base64.NO_WRAP)
                    },
                )
            }
            // Pages are mapped first, and withRollStartsRepaired then runs over the complete list.
            val pendingDocumentPages = root.optJSONArray("pendingDocumentPages").mapObjects { page ->
                pendingDocumentPageFromDraft(page) { Base64.decode(it, Base64.NO_WRAP) }
            }.withRollStartsRepaired()
            // Vendor documents and the open settlement are not restored here; they start empty and
            // null. A missing share percent defaults to 100.
            val selectedVendor = root.optJSONObject("selectedVendor")?.let { vendor ->
                ConsignmentVendorDto(
                    supplierId = UUID.fromString(vendor.getString("supplierId")),
                    supplierName = vendor.optString("name"),
                    supplierCode = vendor.optString("code"),
                    telephone = vendor.optStringOrNull("telephone"),
                    profilePictureStoreId = vendor.optStringOrNull("imageStoreId"),
                    vendorSharePercent = BigDecimal(vendor.optString("vendorSharePercent", "100")),
                    settlementCadence = vendor.optStringOrNull("settlementCadence"),
                    compliance = runCatching {
                        // An unrecognised compliance name becomes Unknown.
                        ConsignmentCompliance.valueOf(vendor.optString("compliance"))
                    }.getOrDefault(ConsignmentCompliance.Unknown),
                    documentCount = vendor.optInt("documentCount"),
                    expiringSoonCount = vendor.optInt("expiringSoonCount"),
                    expiredCount = vendor.optInt("expiredCount"),
                    nextExpiry = vendor.optStringOrNull("nextExpiry")?.let(LocalDate::parse),
                    documents = emptyList(),
                    openSettlement = null,
                )
            }
            // These fields use the BigDecimal constructor rather than toBigDecimalOrNull. A blank
            // or non-numeric value such as "" or "abc" therefore throws and discards the entire
            // draft, not just this row.
            val countLines = root.optJSONArray("countLines").mapObjects { line ->
                ConsignmentCountLineUi(
                    productId = UUID.fromString(line.getString("productId")),
                    productCode = line.optString("productCode"),
                    productName = line.optString("productName"),
                    deliveredQuantity = BigDecimal(line.optString("deliveredQuantity", "0")),
                    returnedQuantity = BigDecimal(line.optString("returnedQuantity", "0")),
                    expectedRemainingQuantity = BigDecimal(line.optString("expectedRemainingQuantity", "0")),
                    posSoldQuantity = BigDecimal(line.optString("posSoldQuantity", "0")),
                    unitPrice = BigDecimal(line.optString("unitPrice", "0")),
                    vendorSharePercent = BigDecimal(line.optString("vendorSharePercent", "100")),
                    countedBack = BigDecimal(line.optString("countedBack", "0")),
                    collected = BigDecimal(line.optString("collected", "0")),
                    waste = BigDecimal(line.optString("waste", "0")),
                    ownUse = BigDecimal(line.optString("ownUse", "0")),
                    counted = line.optBoolean("counted"),
                    isUndelivered = line.optBoolean("isUndelivered"),
                    isUndeliveredAccepted = line.optBoolean("isUndeliveredAccepted"),
                )
            }
            // Settlement lines are rebuilt from the restored countLines, not read from this
            // object. countedBack is only carried over for lines marked counted and is null
            // otherwise.
            val openSettlement = root.optJSONObject("openSettlement")?.let { settlement ->
                ConsignmentOpenSettlement(
                    settlementId = UUID.fromString(settlement.getString("consignmentSettlementId")),
                    settlementNumber = settlement.optString("no"),
                    supplierId = UUID.fromString(settlement.getString("supplierId")),
                    supplierName = settlement.optString("supplierName"),
                    supplierCode = settlement.optStringOrNull("supplierCode"),
                    status = settlement.optString("status", "Open"),
                    vendorSharePercent = BigDecimal(settlement.optString("vendorSharePercent", "100")),
                    openedAtUtc = settlement.optStringOrNull("openedAt"),
                    lines = countLines.map { line ->
                        ConsignmentSettlementLineDto(
                            productId = line.productId,
                            productCode = line.productCode,
                            productName = line.productName,
                            deliveredQty = line.deliveredQuantity,
                            returnedOnVisit = line.returnedQuantity,
                            collected = line.collected,
                            waste = line.waste,
                            ownUse = line.ownUse,
                            countedBack = if (line.counted) line.countedBack else null,
                            posSold = line.posSoldQuantity,
                            stockOnHand = line.expectedRemainingQuantity,
                            unitPrice = line.unitPrice,
                            payable = line.payableAmount,
                            isUndelivered = line.isUndelivered,
                            isUndeliveredAccepted = line.isUndeliveredAccepted,
                        )
                    },
                )
            }
            val newVendorItem = newVendorItemDraftFromJson(root.optJSONObject("newVendorItem"))
            // A blank or missing value keeps base.receivedAt. An unparseable timestamp throws and
            // fails the restore.
            val receivedAt = root.optString("receivedAt").takeIf { it.isNotBlank() }
                ?.let(OffsetDateTime::parse) ?: base.receivedAt
            // A malformed id here throws and fails the restore. The scanned supplier id below is
            // parsed under runCatching and only becomes null.
            val matchedPurchaseOrderId = root.optStringOrNull("selectedPurchaseOrderId")?.let(UUID::fromString)
            val matchedPurchaseOrderNumber = root.optStringOrNull("selectedPurchaseOrderNo")
            // A missing key yields an empty string, not the base value.
            val matchedSupplierName = root.optString("supplierName")
            // A blank or missing value keeps base.documentDate, the same as receivedAt.
            val documentDate = root.optString("documentDate").takeIf { it.isNotBlank() }
                ?.let(LocalDate::parse) ?: base.documentDate
            val documentDateFromDocument = root.optBoolean("documentDateFromSlip", false)
            // An unknown or missing document type defaults to DeliveryNote.
            val paperType = runCatching {
                QuickReceiveDocType.valueOf(root.optString("documentType"))
            }.getOrDefault(QuickReceiveDocType.DeliveryNote)
            val paperReference = root.optString("note")
            // An unknown visit kind becomes null instead of failing the restore.
            val restoredVisitKind = root.optString("consignmentVisit").takeIf { it.isNotBlank() }
                ?.let { runCatching { ConsignmentVisitKind.valueOf(it) }.getOrNull() }
            val vendorQueryDraft = root.optString("supplierKey")
            // A malformed id drops just this field.
            val resolvedVendorIdDraft = root.optStringOrNull("scannedSupplierId")
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            val resolvedVendorNameDraft = root.optString("scannedSupplierName")
            val restoredDocumentKind = root.optStringOrNull("documentKind")?.let { QuickReceiveDocumentKind.from(it) }
            val restoredDocumentTotal = root.optStringOrNull("documentTotal")?.toBigDecimalOrNull()
            // Tolerant: drop only a malformed charge row, keep the rest of the draft.
            val restoredDocumentCharges = root.optJSONArray("documentCharges")?.let { array ->
                (0 until array.length()).mapNotNull { i ->
                    val charge = array.optJSONObject(i) ?: return@mapNotNull null
                    // A charge without a parseable amount is dropped. A missing or malformed id
                    // gets a fresh Uuid7 rather than failing.
                    val amount = charge.optStringOrNull("amount")?.toBigDecimalOrNull()
                        ?: return@mapNotNull null
                    QuickReceiveSlipCharge(
                        id = charge.optStringOrNull("id")
                            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                            ?: Uuid7.next(),
                        charge = QuickReceiveDocumentCharge(
                            description = charge.optString("description"),
                            kind = QuickReceiveChargeKind.from(charge.optStringOrNull("kind")),
                            ratePercent = charge.optStringOrNull("rate")?.toBigDecimalOrNull(),
                            taxableAmount = charge.optStringOrNull("taxableAmount")?.toBigDecimalOrNull(),
                            amount = amount,
                        ),
                    )
                }
            }.orEmpty()
            val wrongTabDismissedDraft = root.optBoolean("wrongTabDismissed", false)
            val restoredPaidAtDelivery = PaidAtDelivery.from(root.optStringOrNull("paidAtDelivery"))
            // A missing count restores as 0.
            val rememberedDocumentPageCount = root.optInt("rememberedCount", 0)
            val restoredSettlementNumber = root.optString("settlementNo")
            val restoredPayableAmount = root.optStringOrNull("payableAmount")?.toBigDecimalOrNull()
            // This is used only when the stored destination is missing or not a known name. A
            // draft with no documents and no pending pages reopens at Start, otherwise at Scan.
            val defaultDestination = if (documents.isEmpty() && pendingDocumentPages.isEmpty()) {
                QuickReceiveDestination.Start
            } else {
                QuickReceiveDestination.Scan
            }
            val restoredDestination = runCatching {
                QuickReceiveDestination.valueOf(root.optString("destination"))
            }.getOrDefault(defaultDestination)
            base.copy(
                receivedAt = receivedAt,
                supplierName = matchedSupplierName,
                matchedPurchaseOrderId = matchedPurchaseOrderId,
                matchedPurchaseOrderNumber = matchedPurchaseOrderNumber,
                documentDate = documentDate,
                documentDateFromSlip = documentDateFromDocument,
                documentType = paperType,
                reference = paperReference,
                // A new-vendor-item screen without its draft falls back to scanning.
                destination = if (restoredDestination == QuickReceiveDestination.NewVendorItem && newVendorItem == null) {
                    QuickReceiveDestination.Scan
                } else {
                    restoredDestination
                },
                lines = lines,
                documents = documents,
                pendingDocumentPages = pendingDocumentPages,
                selectedVendor = selectedVendor,
                countLines = countLines,
                openSettlement = openSettlement,
                settlementNumber = restoredSettlementNumber,
                settlementPayableAmount = restoredPayableAmount,
                consignmentVisit = restoredVisitKind,
                vendorQuery = vendorQueryDraft,
                resolvedVendorId = resolvedVendorIdDraft,
                resolvedVendorName = resolvedVendorNameDraft,
                newVendorItem = newVendorItem,
                documentKindFromSlip = restoredDocumentKind,
                documentTotalFromSlip = restoredDocumentTotal,
                documentCharges = restoredDocumentCharges,
                wrongTabDismissed = wrongTabDismissedDraft,
                paidAtDelivery = restoredPaidAtDelivery,
                rememberedDocumentPageCount = rememberedDocumentPageCount,
                status = if (lines.isEmpty() && countLines.isEmpty() && documents.isEmpty() && pendingDocumentPages.isEmpty()) {
                    // The status stays None when nothing was restored. Otherwise it shows the
                    // draft-restored message.
                    QuickReceiveStatus.None
                } else {
                    QuickReceiveStatus.info(R.string.receive_status_draft_restored)
                },
            )
        }.getOrNull()

    /**
     * isNull is true for both a missing key and JSON null, so a stored null is never read back as
     * text. Blank strings also map to null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).ifBlank { null }

    /**
     * A null array yields an empty list. A non-object element makes getJSONObject throw, which
     * fails the whole decode, unlike the per-row tolerance used for charges.
     */
    private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).map { index -> transform(getJSONObject(index)) }
    }

    private companion object
}
