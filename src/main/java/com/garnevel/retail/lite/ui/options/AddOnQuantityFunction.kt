package com.garnevel.retail.lite.ui.options

import java.math.BigDecimal
import java.util.UUID

/** Quantity-lookup helper used by the add-on items lambda. */
internal class AddOnQuantityFunction(private val state: ProductOptionsUiState) : (UUID) -> BigDecimal {
    /**
     * Quantities come from the state captured at construction, so a newer state needs a new
     * instance.
     */
    override fun invoke(addOnId: UUID): BigDecimal = state.addOnQuantity(addOnId)
}
