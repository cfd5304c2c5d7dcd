package com.garnevel.coffee.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.AddOnGroup

/** Renders a single add-on group card for use within a [androidx.compose.foundation.lazy.LazyColumn]. */
internal class AddOnGroupItem(
    private val items: List<AddOnGroup>,
    private val vm: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>,
) {
    /**
     * index must be within items; a stale index from the lazy list makes items[index] throw.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // Reading State.value here ties this item's recomposition to the configurator state.
        val state = stateDelegate.value
        // quantityOf is bound to the snapshot read above; a newer state recomposes and rebinds it.
        AddOnGroupCard(
            group = g,
            qtyOf = AddOnQuantityRef(state),
            onToggle = ToggleAddOnCallback(vm, g),
            onInc = IncrementAddOnRef(vm),
            onDec = DecrementAddOnRef(vm),
            // Shown only once validation ran and too few options in the group have a positive quantity
            errorText = if (stateDelegate.value.validationShown &&
                g.options.count { stateDelegate.value.addOnQuantity(it.addOnId).signum() > 0 } < g.minChoices
            ) stringResource(R.string.lui_choose_one) else null
        )
    }
}
