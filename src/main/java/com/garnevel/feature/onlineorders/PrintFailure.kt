package com.garnevel.feature.onlineorders

import java.util.UUID

/**
 * A failed print for an order. [diagnostic] flags a diagnostic failure; [station] optionally
 * names the station it is about.
 */
data class PrintFailure(
    val orderId: UUID,
    val orderNo: String,
    val kind: PrintKind,
    val detail: String,
    val cause: Throwable? = null,
    val diagnostic: Boolean = false,
    val station: String? = null,
)
