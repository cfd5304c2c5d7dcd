/*
 * Binds a view model and one add-on group into a callback that toggles options within that group.
 */
package com.garnevel.fullservice.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView

internal class ToggleAddOnAction(
    private val vm: ProductOptionsViewModel,
    private val group: AddOnGroup,
) : (AddOnOptionView) -> Unit {
    override fun invoke(option: AddOnOptionView) = vm.toggleAddOn(group, option)
}
