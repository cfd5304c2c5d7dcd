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

/**
 * Attaches a paper-print outcome to the matching send result. A result for a
 * different ticket or attempt is returned unchanged.
 */
fun KitchenSendResult?.paperResultFor(
    ticketId: UUID,
    attemptId: UUID,
    result: KitchenPaperResult,
): KitchenSendResult? =
    this?.takeIf {
        // Both ids must match, so an outcome from another send attempt on the same ticket is not
        // applied. A null receiver stays null.
        it.ticketId == ticketId && it.attemptId == attemptId
    }?.copy(paper = result) ?: this
