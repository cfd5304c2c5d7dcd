package com.garnevel.core.fnbui

import java.util.UUID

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
    }?.copy(result = result) ?: this
