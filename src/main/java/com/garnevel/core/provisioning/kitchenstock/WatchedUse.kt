package com.garnevel.core.provisioning.kitchenstock

import java.math.BigDecimal

/**
 * One ingredient a dish consumes per portion.
 *
 * @param ingredientId stock-row identity; usage is summed per this id.
 * @param perPortion stock units per portion.
 * @param byPiece when set, a line takes [perPortion] units whatever its quantity.
 */
data class WatchedUse(
    val ingredientId: String,
    val ingredientName: String,
    /** Units remaining as last reported. */
    val ingredientLeft: BigDecimal,
    val perPortion: BigDecimal,
    val byPiece: Boolean,
)
