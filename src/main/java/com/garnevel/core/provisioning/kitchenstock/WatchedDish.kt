package com.garnevel.core.provisioning.kitchenstock

import java.math.BigDecimal
import java.util.UUID

data class WatchedDish(
    val productId: UUID,
    val name: String,
    val left: BigDecimal,
    val ingredientId: String,
    val ingredientName: String,
    val ingredientLeft: BigDecimal,
    val perPortion: BigDecimal,
    val low: Boolean,
    val byPiece: Boolean,
    val uses: List<WatchedUse> = emptyList(),
) {
    /** [uses], or a single use built from this dish's own ingredient fields when none are listed. */
    val allUses: List<WatchedUse>
        get() = uses.ifEmpty {
            // Rebuilt on every read, because allUses is a getter and stores nothing; callers get a
            // fresh list each time.
            listOf(WatchedUse(ingredientId, ingredientName, ingredientLeft, perPortion, byPiece))
        }
}
