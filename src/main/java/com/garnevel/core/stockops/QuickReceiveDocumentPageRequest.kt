package com.garnevel.core.stockops

/** Content of one page of a Quick Receive document. */
data class QuickReceiveDocumentPageRequest(
    val fileName: String,
    val extension: String,
    val mimeType: String,
    val content: ByteArray,
    /** `true` if this page continues the preceding page; `false` by default. */
    val continuesPrevious: Boolean = false,
)
