package com.garnevel.retail.lite.apporders

import java.util.UUID

/**
 * What's queued offline: either a till open/close or an order handover.
 */
sealed interface AppOrderOutboxItem {
    /**
     * open is true to open the till and false to close it.
     */
    data class Till(val storeId: UUID, val open: Boolean) : AppOrderOutboxItem
    data class Handover(
        val orderRequestId: UUID,
        val receiptNo: String,
        val staff: String?,
        val refused: Boolean = false,
    ) : AppOrderOutboxItem
}
