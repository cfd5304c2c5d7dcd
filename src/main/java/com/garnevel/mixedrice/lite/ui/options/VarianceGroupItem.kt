/*
 * Renders one variance group from a lazy list as a card, with the group picked by index. It reads
 * the current options state, builds a selection check and a select handler for that group, and
 * passes error text only when validation is shown and no option in the group is selected.
 */
package com.garnevel.mixedrice.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.VarianceGroup

internal class VarianceGroupItem(
    private val items: List<VarianceGroup>,
    private val vm: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val group = items[index]
        // Reading the State value during composition makes this item recompose when the options
        // state changes.
        val state = stateDelegate.value
        // Rebuilt only when the state value changes, so the card checks selections against the
        // latest state.
        val isSelected = remember(state) { VarianceSelectedFunction(state) }
        val onSelect =
            remember(vm, group) {
                VarianceSelectHandler(vm, group)
            }
        // Shown only once validation ran and no option of this group is selected
        val error =
            if (stateDelegate.value.validationShown && group.options.none {
                    stateDelegate.value.isVarianceSelected(it.productVarianceId)
                }
            ) {
                stringResource(R.string.lui_choose_one)
            } else {
                null
            }
        VarianceGroupCard(
            group = group,
            isSelected = isSelected,
            onSelect = onSelect,
            errorText = error,
        )
    }
}
