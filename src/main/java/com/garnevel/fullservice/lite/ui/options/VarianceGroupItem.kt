/*
 * Renders the variance group at a given index of items as a card in a lazy list. Reading the
 * shared State inside the composable makes the card recompose when the UI state changes, and a
 * selection goes back to the view model tagged with the group's id.
 */
package com.garnevel.fullservice.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.VarianceGroup
import java.util.UUID

internal class VarianceGroupItem(
    private val items: List<VarianceGroup>,
    private val vm: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val group = items[index]
        val state by stateDelegate
        // Keyed on state, so each new state yields a new bound reference rather than a stale one.
        val isSelected = remember(state) { state::isVarianceSelected }
        val onSelect: (UUID) -> Unit = remember(vm, group) {
            { pvId -> vm.selectVariance(group.groupId, pvId) }
        }
        VarianceGroupCard(
            group = group,
            isSelected = isSelected,
            onSelect = onSelect,
            // Once validation is shown, a group with no selected option asks the user to pick one
            errorText = if (state.validationShown &&
                group.options.none { state.isVarianceSelected(it.productVarianceId) }
            ) stringResource(R.string.lui_choose_one) else null,
        )
    }
}
