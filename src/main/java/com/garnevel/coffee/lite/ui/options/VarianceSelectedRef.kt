package com.garnevel.coffee.lite.ui.options

import java.util.UUID

/** `(UUID) -> Boolean` bound to [ProductOptionsUiState.isVarianceSelected] of the given [state]. */
internal class VarianceSelectedRef(private val state: ProductOptionsUiState) : (UUID) -> Boolean {
    /**
     * Reads only the state captured at construction, so a newer state needs a new instance.
     */
    override fun invoke(id: UUID): Boolean = state.isVarianceSelected(id)
}
