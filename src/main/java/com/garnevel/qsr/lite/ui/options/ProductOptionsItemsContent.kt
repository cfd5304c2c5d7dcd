/*
 * Draws the add-on group at one lazy-list index as an AddOnGroupCard. It reads the current
 * ProductOptionsUiState from the held State on each composition and passes remembered action
 * objects plus an optional error text.
 */
package com.garnevel.qsr.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R as LuiR
import com.garnevel.feature.checkout.AddOnGroup
import java.math.BigDecimal
import java.util.UUID

class ProductOptionsItemsContent(
    private val items: List<AddOnGroup>,
    private val vm: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside the list, so the caller's item count must equal
        // items.size.
        val group = items[i]
        val state = stateDelegate.value
        // Keyed on the whole state, so any state change builds a new reference, not only an add-on
        // quantity change.
        val addOnQuantity = remember(state) { AddOnQuantityReference(state) }
        val onOptionChanged = remember(vm, group) { ToggleAddOnAction(vm, group) }
        val onOptionSelected = remember(vm) { IncrementAddOnAction(vm) }
        val onOptionCleared = remember(vm) { DecrementAddOnAction(vm) }
        // Once validation is shown, flag groups with fewer picked add-ons than required
        val err = if (state.validationShown && group.options.count {
                // For example, with minChoices 2 and only one option above zero (options without
                // an entry read as zero), the count is 1 < 2, so the error text is shown.
                state.addOnQuantity(it.addOnId) > BigDecimal.ZERO
            } < group.minChoices) stringResource(LuiR.string.lui_choose_one) else null
        AddOnGroupCard(
            group,
            addOnQuantity,
            onOptionChanged,
            onOptionSelected,
            onOptionCleared,
            err
        )
    }
}
