/*
 * Binds an add-on group to the view model, so a callback given only an option toggles it within
 * that group.
 */
package com.garnevel.qsr.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView

internal class ToggleAddOnAction(
    private val vm: ProductOptionsViewModel,
    private val group: AddOnGroup,
) : (AddOnOptionView) -> Unit {
    override fun invoke(option: AddOnOptionView) {
        vm.toggleAddOn(group, option)
    }
}
