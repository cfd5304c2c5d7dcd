package com.garnevel.coffee.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView

/**
 * `(AddOnOptionView) -> Unit` for the group. Defers to the VM toggle
 * with the bound [group].
 */
internal class ToggleAddOnCallback(
    private val model: ProductOptionsViewModel,
    private val group: AddOnGroup,
) : (AddOnOptionView) -> Unit {
    /**
     * Passes the whole bound group to the VM, not just its id, with each option.
     */
    override fun invoke(option: AddOnOptionView) {
        model.toggleAddOn(group, option)
    }
}
