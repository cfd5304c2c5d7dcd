/*
 * Renders one add-on group row inside a lazy list. It reads the group at the given index and the
 * current screen state, builds remembered helper objects from that state and the view model, and
 * works out an optional minimum-choices hint. All of these are then passed to AddOnGroupCard.
 */
package com.garnevel.fullservice.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.AddOnGroup
import java.util.UUID

internal class AddOnGroupItemContent(
    private val items: List<AddOnGroup>,
    private val viewModel: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val group = items[index]
        val s = stateDelegate.value
        // Keyed on the whole state value, so a new object is built whenever any field of the data
        // class changes.
        val qtyOf = remember(s) { AddOnQuantityFunction(s) }
        val onToggle = remember(viewModel, group) { ToggleAddOnAction(viewModel, group) }
        val onInc = remember(viewModel) { IncrementAddOnFunction(viewModel) }
        val onDec = remember(viewModel) { DecrementAddOnFunction(viewModel) }
        // Once validation is shown, a group with fewer chosen add-ons than its minimum gets a hint.
        val error = if (!stateDelegate.value.validationShown) {
            null
        } else {
            // Options with no quantity entry read as zero and are not counted. For example, with
            // minChoices 2 and only one option above zero, chosen is 1 and the hint is shown.
            val chosen = group.options.count { stateDelegate.value.addOnQuantity(it.addOnId).signum() > 0 }
            if (chosen < group.minChoices) {
                stringResource(R.string.lui_choose_one)
            } else {
                null
            }
        }
        AddOnGroupCard(
            group,
            qtyOf,
            onToggle,
            onInc,
            onDec,
            error,
        )
    }
}
