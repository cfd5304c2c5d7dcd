package com.garnevel.coffee.lite.ui.options

import java.math.BigDecimal
import java.util.UUID

/** `(UUID) -> BigDecimal` bound to [ProductOptionsUiState.addOnQuantity] of the given [state]. */
internal class AddOnQuantityRef(private val state: ProductOptionsUiState) : (UUID) -> BigDecimal {
    /**
     * Reads from the captured state only, so it is stale after a state change.
     */
    override fun invoke(id: UUID): BigDecimal = state.addOnQuantity(id)
}
