package com.garnevel.qsr.lite.ui.receipts

import com.garnevel.core.model.Receipt
import java.util.UUID

/**
 * The queue number shown for a receipt: the call number looked up by its ticket id, or `null`
 * when there is none or it is blank.
 */
fun receiptQueueNumber(receipt: Receipt, callNoOf: (UUID) -> String?): String? =
    callNoOf(receipt.ticketId)?.takeIf { it.isNotBlank() }
