package com.garnevel.core.posui.receipts

import java.time.LocalDate

interface AppOrderReceiptSource {
    /**
     * Returns the receipts for the given local date.
     */
    suspend fun receipts(date: LocalDate): List<AppOrderReceipt>
}
