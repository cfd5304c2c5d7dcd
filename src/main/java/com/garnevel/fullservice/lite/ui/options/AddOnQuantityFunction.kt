/*
 * Wraps a UI state as a function from add-on id to its current quantity.
 */
package com.garnevel.fullservice.lite.ui.options

import java.math.BigDecimal
import java.util.UUID

internal class AddOnQuantityFunction(private val state: ProductOptionsUiState) :
    (UUID) -> BigDecimal {
    override fun invoke(id: UUID): BigDecimal = state.addOnQuantity(id)
}
