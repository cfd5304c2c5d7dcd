/*
 * Attachment bytes with file metadata; type defaults to DeliveryNote when omitted.
 */
package com.garnevel.core.stockops

data class QuickReceiveAttachment(
    val storeId: String?,
    val fileName: String,
    val type: String = "DeliveryNote",
    val note: String?,
    val extension: String?,
    val content: ByteArray,
)
