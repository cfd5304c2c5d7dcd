/*
 * Immutable value holding one receipt submission against a specific delivery revision, with its
 * received lines and evidence attachments.
 */
package com.garnevel.core.stockops

import java.util.UUID

/**
 * Only receiptNote and receiverEmployeeId have defaults (null), so every other field must be
 * supplied.
 */
data class ConnectedReceiptSubmitRequest(
    val operationId: UUID,
    val accountNo: String,
    val connectionId: UUID,
    val deliveryId: UUID,
    val deliveryRevision: Long,
    val deliveryRevisionId: UUID,
    val receiverName: String,
    val lines: List<ConnectedReceiptLineSubmitDto>,
    val attachments: List<ConnectedReceiptEvidenceDto>,
    val receiptNote: String? = null,
    val receiverEmployeeId: UUID? = null,
)
