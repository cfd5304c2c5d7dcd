package com.garnevel.coffee.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Each parameter has two bits. When the caller reports nothing for scope, the composer is
        // asked (0x4 changed, 0x2 same).
        if (changed and 0x0000_0006 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x0000_0004 else 0x0000_0002
        }
        // Same for index in the next two bits (0x20 changed, 0x10 same).
        if (changed and 0x0000_0030 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x0000_0020 else 0x0000_0010
        }
        // The body is skipped only when the masked bits equal exactly 0x92 and the composer allows
        // it.
        if (composer.shouldExecute(dirty and 0x0000_0093 != 0x0000_0092, dirty and 0x0000_0001)) {
            // Throws if the item at this index is not a VarianceGroup.
            val group = items[index] as VarianceGroup
            // Callbacks are remembered per item so they keep their identity across recompositions.
            val state = stateDelegate.value
            // Keyed on the state snapshot, so a new state yields a new lookup.
            val isSelected = remember(state) { VarianceSelectedRef(state) }
            val onSelect = remember(vm, group) { VarianceSelectCallback(vm, group) }
            // With validation shown, an empty options list also counts as nothing selected, so the
            // error shows.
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
                selectedId = isSelected,
                onSelect = onSelect,
                errorText = errorText,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
