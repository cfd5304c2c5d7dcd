/*
 * Renders one variance-group row of a lazy list: it reads the item at the given index as a
 * VarianceGroup, builds a remembered selection lookup and select callback, works out an error text
 * from the UI state, and hands them all to VarianceGroupCard.
 */
package com.garnevel.coffee.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garnevel.feature.checkout.VarianceGroup

/**
 * Content lambda for the variance-group `items(...)` call.
 */
class VarianceGroupItemContent(
    private val items: List<Any>,
    private val vm: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at this index must be a VarianceGroup, or the cast throws.
        val group = items[index] as VarianceGroup
        // Callbacks are remembered per item so they keep their identity across recompositions.
        val state = stateDelegate.value
        // Keyed on state, so each new state snapshot rebuilds the lookup instead of keeping stale
        // selections.
        val isSelected = remember(state) { VarianceSelectedRef(state) }
        val onSelect = remember(vm, group) { VarianceSelectCallback(vm, group) }
        // Error text appears only once validation is shown and none of the group's options is
        // selected.
        val errorText: String? =
            if (stateDelegate.value.validationShown &&
                group.options.none { stateDelegate.value.isVarianceSelected(it.productVarianceId) }
            ) {
                stringResource(com.garnevel.core.liteui.R.string.lui_choose_one)
            } else {
                null
            }
        VarianceGroupCard(
            group = group,
            isSelected = isSelected,
            onSelect = onSelect,
            errorText = errorText,
        )
    }
}
