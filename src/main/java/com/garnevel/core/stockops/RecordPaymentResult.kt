package com.garnevel.core.stockops

/** Result of recording a payment / advance. */
data class RecordPaymentResult(val success: Boolean, val error: String?, val cashIsTillOnly: Boolean)
