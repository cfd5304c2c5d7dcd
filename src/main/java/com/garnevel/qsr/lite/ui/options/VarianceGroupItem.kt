/*
 * Renders one variance group as a lazy-list item. It picks the group by index and reads the
 * current UI state. It then hands the card a selection check, a select callback and an optional
 * error text.
 */
package com.garnevel.qsr.lite.ui.options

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
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside the bounds of items.
        val group = items[i]
        val state = stateDelegate.value
        // Rebuilt whenever the state changes, so the card's selection check never reads an
        // outdated snapshot.
        val isSelected = remember(state) { IsVarianceSelectedReference(state) }
        // Kept across recompositions as long as the view model and the group stay the same.
        val onSelect = remember(vm, group) { SelectVarianceAction(vm, group) }
        // Once validation is shown, a group with no selected option gets an error text
        val error = if (stateDelegate.value.validationShown &&
            group.options.none { stateDelegate.value.isVarianceSelected(it.productVarianceId) }
        ) {
            stringResource(R.string.lui_choose_one)
        } else {
            null
        }
        VarianceGroupCard(group, isSelected, onSelect, error)
    }
}
