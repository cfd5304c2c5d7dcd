/*
 * Bundles the data submitted to record a quick goods receipt: the receiving record, the optional
 * purchase order and supplier documents, store and date, the received lines and attachments.
 */
package com.garnevel.core.stockops

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

data class QuickReceiveSubmitRequest(
    val goodsReceivingId: UUID,
    val purchaseOrderId: UUID?,
    val purchaseOrderNo: String?,
    val supplierName: String,
    val deliveryOrderNo: String?,
    val invoiceNo: String?,
    val documentStoreId: String?,
    val storeId: UUID,
    val date: LocalDate,
    val note: String?,
    val lines: List<QuickReceiveLine>,
    val attachments: List<QuickReceiveAttachment>,
    val supplierId: UUID? = null,
    val ownershipMode: OwnershipMode = OwnershipMode.Purchased,
    val visitKind: ConsignmentVisitKind = ConsignmentVisitKind.Delivery,
    val receivedAt: OffsetDateTime? = null,
    val receivedByEmployeeId: UUID? = null,
    val paidAtDelivery: String? = null,
    val paidAmount: BigDecimal? = null,
    val documentCharges: List<QuickReceiveDocumentCharge>? = null,
)
