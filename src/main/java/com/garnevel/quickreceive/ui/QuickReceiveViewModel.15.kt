package com.garnevel.quickreceive.ui

import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class QuickReceiveViewModel {
    internal val container = AppContainer.getInstance()

    internal val _state = MutableStateFlow(QuickReceiveUiState())

    private companion object

    internal fun persistDraft() {
        // The snapshot is encoded before launching, so the saved draft reflects the state at call
        // time, not whatever `_state` holds when the coroutine runs.
        val json = encodeDraft(_state.value)
        // Fire-and-forget on the `stockOps` scope: the caller does not wait, and a failed save is
        // not reported back here.
        container.stockOps.scope.launch { container.saveQuickReceiveDraft(json) }
    }

    /**
     * Unlike `persistDraft`, this waits for the write and turns any thrown failure into `false`.
     */
    private suspend fun persistDraftNow(): Boolean = runCatching {
        container.saveQuickReceiveDraft(encodeDraft(_state.value))
    }.isSuccess

    /** After a receive is captured, save what is left of the draft, or clear it when nothing is left. */
    internal suspend fun clearCapturedReceiveDraft() {
        // A null result means nothing is left to keep, so the stored draft is cleared instead of
        // being overwritten.
        val nextState = draftAfterReceiveCaptured(_state.value)
        if (nextState == null) {
            container.clearQuickReceiveDraft()
        } else {
            container.saveQuickReceiveDraft(encodeDraft(nextState))
        }
    }

    /** Serialise the working draft (lines, attached files + their bytes) to a JSON blob. */
    private fun encodeDraft(s: QuickReceiveUiState): String {
        // Without a persistable draft, no JSON is built and callers receive an empty string.
        if (!s.hasPersistableDraft) return ""
        // `JSONObject.put` with a null value removes the key, so every nullable field below is
        // left out of the blob instead of being written as JSON null.
        return org.json.JSONObject()
            .put("newVendorItem", s.newVendorItem?.toJson())
            .put("receivedAt", s.receivedAt.toString())
            .put("destination", s.destination.name)
            .put("selectedPurchaseOrderId", s.selectedPurchaseOrderId?.toString())
            .put("selectedPurchaseOrderNo", s.selectedPurchaseOrderNo)
            .put("supplierName", s.supplierName)
            .put("documentDate", s.documentDate.toString())
            .put("documentDateFromSlip", s.documentDateFromSlip)
            .put("documentType", s.documentType.name)
            .put("note", s.note)
            .put("consignmentVisit", s.consignmentVisit?.name)
            .put("supplierKey", s.supplierKey)
            .put("scannedSupplierId", s.scannedSupplierId?.toString())
            .put("scannedSupplierName", s.scannedSupplierName)
            .put("documentKind", s.documentKind?.name)
            .put("documentTotal", s.documentTotal?.toPlainString())
            .put(
                "documentCharges",
                org.json.JSONArray().apply {
                    // Charges are written in list order, each with its row id, so rows keep their
                    // identity and position in the blob.
                    s.documentCharges.forEach { row ->
                        put(
                            org.json.JSONObject()
                                .put("id", row.id.toString())
                                .put("description", row.charge.description)
                                .put("kind", row.charge.kind.name)
                                .put("rate", row.charge.rate?.toPlainString())
                                .put("taxableAmount", row.charge.taxableAmount?.toPlainString())
                                .put("amount", row.charge.amount.toPlainString()),
                        )
                    }
                },
            )
            .put("wrongTabDismissed", s.wrongTabDismissed)
            .put("paidAtDelivery", s.paidAtDelivery?.wire)
            .put("rememberedCount", s.rememberedCount)
            .put("settlementNo", s.settlementNo)
            .put("payableAmount", s.payableAmount?.toPlainString())
            .put("selectedVendor", s.selectedVendor?.let { vendor -> org.json.JSONObject()
                .put("supplierId", vendor.supplierId.toString())
                .put("name", vendor.name).put("code", vendor.code).put("telephone", vendor.telephone)
                .put("imageStoreId", vendor.imageStoreId)
                .put("vendorSharePercent", vendor.vendorSharePercent.toPlainString())
                .put("settlementCadence", vendor.settlementCadence)
                .put("compliance", vendor.compliance.name)
                .put("documentCount", vendor.documentCount)
                .put("expiringSoonCount", vendor.expiringSoonCount)
                .put("expiredCount", vendor.expiredCount)
                .put("nextExpiry", vendor.nextExpiry?.toString()) })
            .put("openSettlement", s.openSettlement?.let { ledger -> org.json.JSONObject()
                .put("consignmentSettlementId", ledger.consignmentSettlementId.toString())
                .put("no", ledger.no)
                .put("supplierId", ledger.supplierId.toString())
                .put("supplierName", ledger.supplierName)
                .put("supplierCode", ledger.supplierCode)
                .put("status", ledger.status)
                .put("vendorSharePercent", ledger.vendorSharePercent.toPlainString())
                .put("openedAt", ledger.openedAt) })
            .put("countLines", org.json.JSONArray().apply {
                // Count lines are written in list order. Each one carries its counted, collected,
                // waste and own-use figures alongside the delivered and expected quantities, so a
                // partly done count keeps all of its figures.
                s.countLines.forEach { line ->
                    put(org.json.JSONObject()
                        .put("productId", line.productId.toString())
                        .put("productCode", line.productCode)
                        .put("productName", line.productName)
                        .put("deliveredQuantity", line.deliveredQuantity.toPlainString())
                        .put("returnedQuantity", line.returnedQuantity.toPlainString())
                        .put("expectedRemainingQuantity", line.expectedRemainingQuantity.toPlainString())
                        .put("posSoldQuantity", line.posSoldQuantity.toPlainString())
                        .put("unitPrice", line.unitPrice.toPlainString())
                        .put("vendorSharePercent", line.vendorSharePercent.toPlainString())
                        .put("countedBack", line.countedBack.toPlainString())
                        .put("collected", line.collected.toPlainString())
                        .put("waste", line.waste.toPlainString())
                        .put("ownUse", line.ownUse.toPlainString())
                        .put("counted", line.counted)
                        .put("isUndelivered", line.isUndelivered)
                        .put("isUndeliveredAccepted", line.isUndeliveredAccepted))
                }
            })
            .put("lines", org.json.JSONArray().apply {
                s.lines.forEach { line ->
                    put(org.json.JSONObject()
                        .put("productId", line.productId.toString())
                        .put("barcode", line.barcode)
                        .put("productCode", line.productCode)
                        .put("productName", line.productName)
                        .put("rawProductText", line.rawProductText)
                        .put("unit", line.unit)
                        .put("unitCost", line.unitCost)
                        .put("expectedQuantity", line.expectedQuantity)
                        .put("quantity", line.quantity)
                        .put("isNew", line.isNew)
                        .put("kind", line.kind.name)
                        .put("matchStatus", line.matchStatus)
                        .put("lineId", line.lineId.toString())
                        .put("sellingPrice", line.sellingPrice?.toPlainString())
                        .put("vendorSellingPrice", line.vendorSellingPrice?.toPlainString())
                        .put("returnQuantity", line.returnQuantity)
                        .put("expectedReturnQuantity", line.expectedReturnQuantity.toPlainString())
                        .put("catalogueCost", line.catalogueCost?.toPlainString())
                        .put("matchScore", line.matchScore)
                        .put("suggestions", org.json.JSONArray().apply {
                            // Match suggestions are kept per line, so an unresolved match shows
                            // the same choices again without a new lookup.
                            line.suggestions.forEach { c ->
                                put(org.json.JSONObject()
                                    .put("productId", c.productId.toString())
                                    .put("code", c.code).put("name", c.name)
                                    .put("score", c.score)
                                    .put("reasons", org.json.JSONArray(c.reasons))
                                    .put("unitCost", c.unitCost.toPlainString())
                                    .put("sellingPrice", c.sellingPrice?.toPlainString()))
                            }
                        }))
                }
            })
            .put("documents", org.json.JSONArray().apply {
                // File bytes are embedded in the blob. Base64 grows them by a third, e.g. a 3 MB
                // attachment adds about 4 MB of text to the draft.
                s.documents.forEach { d ->
                    put(org.json.JSONObject()
                        .put("id", d.id.toString())
                        .put("type", d.type.name)
                        .put("title", d.title)
                        .put("ref", d.ref)
                        .put("fileName", d.fileName)
                        .put("extension", d.extension)
                        .put("mimeType", d.mimeType)
                        .put("storeId", d.storeId)
                        .put(
                            "contentBase64",
                            android.util.Base64.encodeToString(
                                d.content,
                                android.util.Base64.NO_WRAP,
                            ),
                        ))
                }
            })
            .put("pendingDocumentPages", org.json.JSONArray().apply {
                s.pendingDocumentPages.forEach {
                    // Pending pages use the same single-line Base64 encoding as attached
                    // documents.
                    put(toDraftJson(it) { bytes -> android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP) })
                }
            })
            .toString()
    }

}
