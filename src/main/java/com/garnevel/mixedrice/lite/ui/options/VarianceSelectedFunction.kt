/*
 * Answers whether a product variance id is selected in the UI state captured at construction.
 */
package com.garnevel.mixedrice.lite.ui.options

import java.util.UUID

internal class VarianceSelectedFunction(private val state: ProductOptionsUiState) : Function1<UUID, Boolean> {
    override fun invoke(p: UUID): Boolean = state.isVarianceSelected(p)
}
