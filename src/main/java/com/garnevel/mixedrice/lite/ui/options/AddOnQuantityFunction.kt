/*
 * Looks up an add-on's quantity by id in the UI state fixed at construction.
 */
package com.garnevel.mixedrice.lite.ui.options

import java.math.BigDecimal
import java.util.UUID

internal class AddOnQuantityFunction(private val state: ProductOptionsUiState) : Function1<UUID, BigDecimal> {
    override fun invoke(p: UUID): BigDecimal = state.addOnQuantity(p)
}
