package com.garnevel.core.stockops

import java.time.LocalDate
import java.util.UUID

/** A purchase order with its expected lines. */
data class QuickReceivePurchaseOrder(
    val purchaseOrderId: UUID,
    val no: String,
    val status: String,
    val date: LocalDate,
    val deliveryDate: LocalDate?,
    val supplierName: String,
    val items: List<QuickReceiveExpectedLine>,
)
