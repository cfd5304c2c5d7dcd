package com.garnevel.core.stockops

/** Stored metadata of a quick-receive document. */
data class QuickReceiveDocumentResult(
    val documentStoreId: String,
    val fileName: String,
    val extension: String,
    val mimeType: String,
)
