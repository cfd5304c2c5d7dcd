/*
 * Holds one pending document page's bytes and file details, and whether it continues the previous
 * page.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

data class QuickReceivePendingDocumentPage(
    val id: UUID,
    val fileName: String,
    val extension: String,
    val mimeType: String,
    val content: ByteArray,
    val continuesPrevious: Boolean = false
)
