package com.garnevel.core.fnbui

import java.util.UUID

/**
 * routeFailed hides the paper row; stations feed the kitchen row label.
 */
data class KitchenSendResult(
    val ticketId: UUID,
    val orderKey: UUID,
    val attemptId: UUID,
    val stations: List<String> = emptyList(),
    val paper: KitchenPaperResult = KitchenPaperResult.Pending,
    val displayPending: Boolean = false,
    val routeFailed: Boolean = false,
)
