package com.garnevel.shelf.net

import java.time.OffsetDateTime

/** Result of a processed operation. */
data class Receipt(
    val receiptNo: String,
    val serverAt: OffsetDateTime?,
    val legs: List<Leg>,
    /** Whether the store-wide total changed. */
    val storeTotalChanged: Boolean,
)
