/*
 * Wraps a UI state snapshot as a function that returns an add-on's quantity by id.
 */
package com.garnevel.qsr.lite.ui.options

import java.math.BigDecimal
import java.util.UUID

internal class AddOnQuantityReference(private val state: ProductOptionsUiState) : (UUID) -> BigDecimal {
    override fun invoke(id: UUID): BigDecimal = state.addOnQuantity(id)
}
