/*
 * Answers whether a variance id is selected in one fixed UI state snapshot.
 */
package com.garnevel.qsr.lite.ui.options

import java.util.UUID

internal class IsVarianceSelectedReference(private val state: ProductOptionsUiState) : (UUID) -> Boolean {
    override fun invoke(id: UUID): Boolean = state.isVarianceSelected(id)
}
