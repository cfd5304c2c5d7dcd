/*
 * Request to analyse document pages for a store, optionally tied to a purchase order.
 */
package com.garnevel.core.stockops

import java.util.UUID

data class QuickReceiveDocumentAnalysisRequest(
    val storeId: UUID,
    val purchaseOrderId: UUID?,
    val documentType: String,
    val pages: List<QuickReceiveDocumentPageRequest>,
)
