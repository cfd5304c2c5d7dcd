package com.garnevel.core.posui.receipts

import java.time.LocalDate

interface AppOrderReceiptSource {
    /**
     * Returns the receipts for the given local date, or null when they could not be read.
     */
    suspend fun receipts(date: LocalDate): List<AppOrderReceipt>?
}
