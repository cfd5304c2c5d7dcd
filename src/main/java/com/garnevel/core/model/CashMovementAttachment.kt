/*
 * Describes one file attached to a cash movement, with an optional local path and an upload state.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

data class CashMovementAttachment(
    val attachmentId: UUID = EMPTY_UUID,
    val storeId: String = "",
    val fileName: String? = null,
    val note: String? = null,
    val uploadedAt: OffsetDateTime? = null,
    val localPath: String? = null,
) {
    /**
     * An id made only of whitespace still counts as not uploaded.
     */
    val isUploaded: Boolean get() = storeId.isNotBlank()
}
