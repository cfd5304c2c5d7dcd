package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.model.KhaiDecision
import java.util.UUID

/**
 * The answer to a live order.
 */
sealed interface LiteAnswer {
    /** The order as-is. */
    data object Accept : LiteAnswer

    /** Per-line decisions, with the sold-out items. */
    data class Propose(val lines: List<KhaiDecision>, val soldOut: Set<UUID>) : LiteAnswer

    /** Everything out, with the sold-out items. */
    data class AllCant(val soldOut: Set<UUID>) : LiteAnswer
}
