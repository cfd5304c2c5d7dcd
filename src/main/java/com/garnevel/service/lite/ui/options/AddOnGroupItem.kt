/*
 * Renders the add-on group at one index of a lazy list as an AddOnGroupCard. Quantities come from
 * the current UI state, and the toggle, increment and decrement taps go to the view model. An
 * error string is passed only once validation is shown.
 */
package com.garnevel.service.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView
import java.math.BigDecimal
import java.util.UUID

@Composable
fun LazyItemScope.AddOnGroupItem(
    items: List<AddOnGroup>,
    vm: ProductOptionsViewModel,
    stateDelegate: State<ProductOptionsUiState>,
    index: Int,
) {
    val group = items[index]
    // Reading the State value during composition makes this item recompose when that state changes
    // later.
    val sale = stateDelegate.value
    val qtyOf: (UUID) -> BigDecimal = sale::addOnQuantity
    // Toggle is the only callback that also gets the group; increment and decrement get just the
    // option.
    val onToggle: (AddOnOptionView) -> Unit = { option -> vm.toggleAddOn(group, option) }
    val onIncrement: (AddOnOptionView) -> Unit = vm::incrementAddOn
    val onDecrement: (AddOnOptionView) -> Unit = vm::decrementAddOn

    // Min-choices error, shown only once validation is on.
    val error = if (!sale.validationShown) {
        null
    } else {
        // An option counts as chosen only when its quantity is above zero. For example, with
        // minChoices 2 and one positive quantity, chosen is 1 and the error shows.
        val chosen = group.options.count { sale.addOnQuantity(it.addOnId).signum() > 0 }
        if (chosen < group.minChoices) stringResource(R.string.lui_choose_one) else null
    }
    AddOnGroupCard(
        group = group,
        qtyOf = qtyOf,
        onToggle = onToggle,
        onIncrement = onIncrement,
        onDecrement = onDecrement,
        error = error,
    )
}
