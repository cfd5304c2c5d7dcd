/*
 * Holds the outcome of analysing a received document: a success flag with optional error text and
 * code, the matched purchase order and supplier, document metadata, expected lines and parsed
 * totals and charges. Defaulted fields may be omitted by callers.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

data class QuickReceiveDocumentAnalysisResult(
    val success: Boolean,
    val error: String?,
    val errorCode: String? = null,
    val purchaseOrderId: UUID?,
    val purchaseOrderNo: String?,
    val supplierName: String,
    val documentNo: String?,
    val date: LocalDate,
    val documentType: String,
    val documentStoreId: String,
    val fileName: String,
    val extension: String,
    val mimeType: String,
    val sourceDescription: String?,
    val items: List<QuickReceiveExpectedLine>,
    val documents: List<QuickReceiveDocumentResult> = emptyList(),
    val supplierId: UUID? = null,
    val supplierKey: String = "",
    val documentKind: QuickReceiveDocumentKind = QuickReceiveDocumentKind.Other,
    val documentTotal: BigDecimal? = null,
    val documentCharges: List<QuickReceiveDocumentCharge> = emptyList(),
) {
    /**
     * True only when analysis failed and errorCode equals CREDIT_EMPTY; a successful result
     * carrying that code still gives false.
     */
    val creditEmpty: Boolean
        get() = !success && errorCode == CREDIT_EMPTY

    companion object {
        /**
         * creditEmpty compares errorCode to this exact value, case included.
         */
        const val CREDIT_EMPTY = "credit-empty"
    }
}
