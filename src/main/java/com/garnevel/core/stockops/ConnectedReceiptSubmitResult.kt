/*
 * Value reporting a receipt submission, pairing its outcome with optional receipt identifiers,
 * line results, error text and collision details.
 */
package com.garnevel.core.stockops

import java.util.UUID

/**
 * Only outcome is required; the rest default to null or an empty list.
 */
data class ConnectedReceiptSubmitResult(
    val outcome: ConnectedReceiveOutcome,
    val receiptId: UUID? = null,
    val goodsReceivingId: UUID? = null,
    val goodsReceivingNo: String? = null,
    val lines: List<ConnectedReceiptLineResultDto> = emptyList(),
    val error: String? = null,
    val errorCode: String? = null,
    val collisionBarcode: String? = null,
    val collisionProductCode: String? = null,
    val collisionProductName: String? = null,
)
