package com.garnevel.mixedrice.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.AddOnGroup

/**
 * Renders one add-on group and its per-group validation hint. A group's error
 * is only shown when it is incomplete once validation has been shown (null
 * otherwise).
 */
internal class AddOnGroupItem(
    private val items: List<AddOnGroup>,
    private val vm: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val group = items[i]
        val s = stateDelegate.value
        AddOnGroupCard(
            group = group,
            qtyOf = remember(s) { AddOnQuantityFunction(s) },
            onToggle = remember(vm, group) { AddOnToggleHandler(vm, group) },
            onInc = remember(vm) { AddOnIncrementFunction(vm) },
            onDec = remember(vm) { AddOnDecrementFunction(vm) },
            // Surface an incomplete group under its heading once validation
            // has been shown.
            errorText = if (!stateDelegate.value.validationShown) {
                null
            } else {
                // Counts options picked at all, not units: one option at quantity 3 counts once
                // toward minChoices.
                val chosen = group.options.count {
                    // signum ignores scale, so 0.00 counts as unpicked, where
                    // equals(BigDecimal.ZERO) would not match it.
                    stateDelegate.value.addOnQuantity(it.addOnId).signum() > 0
                }
                // With minChoices 2 and one option picked the hint shows; a group with minChoices
                // 0 never shows it.
                if (chosen < group.minChoices) {
                    stringResource(R.string.lui_choose_one)
                } else {
                    null
                }
            },
        )
    }
}
