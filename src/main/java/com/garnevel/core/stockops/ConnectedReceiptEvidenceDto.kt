package com.garnevel.core.stockops

import java.util.UUID

/**
 * A photo attached to a connected receipt. [storeId] names the stored upload; the content and its
 * hash travel with it until the server holds the file.
 */
data class ConnectedReceiptEvidenceDto(
    val evidenceId: UUID,
    val storeId: String,
    val contentType: String?,
    val note: String?,
    val fileName: String?,
    val contentBase64: String?,
    val contentSha256: String?,
)
