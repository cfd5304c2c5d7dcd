/*
 * Describes one document for the UI: its id, document type, title, optional reference, file name
 * and extension, MIME type, an optional store id, and raw bytes that default to an empty array.
 * equals and hashCode are written out by hand so that every property takes part.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

data class QuickReceiveDocumentUi(
    val id: UUID,
    val type: QuickReceiveDocType,
    val title: String,
    val ref: String?,
    val fileName: String,
    val extension: String?,
    val mimeType: String,
    val storeId: String? = null,
    val content: ByteArray = ByteArray(0)
) {
    /**
     * Two instances are equal only when all nine properties match; the nullable ref, extension and
     * storeId fields match when both are null.
     */
    override fun equals(other: Any?): Boolean {
        // Returns early when both references are the same object, skipping the field checks.
        if (this === other) return true
        if (other !is QuickReceiveDocumentUi) return false
        // content is compared by reference, not by its bytes
        return id == other.id &&
            type == other.type &&
            title == other.title &&
            ref == other.ref &&
            fileName == other.fileName &&
            extension == other.extension &&
            mimeType == other.mimeType &&
            storeId == other.storeId &&
            content == other.content
    }

    /**
     * Folds each property into the result with the multiply-by-31 step, so property order affects
     * the hash; a null optional field adds 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (ref?.hashCode() ?: 0)
        result = 31 * result + fileName.hashCode()
        result = 31 * result + (extension?.hashCode() ?: 0)
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + (storeId?.hashCode() ?: 0)
        result = 31 * result + content.contentHashCode()
        return result
    }
}
