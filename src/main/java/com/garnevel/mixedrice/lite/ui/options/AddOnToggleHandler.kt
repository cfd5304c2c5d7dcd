/*
 * Binds one add-on group, fixed at construction, so a toggle passes only the option to the view
 * model.
 */
package com.garnevel.mixedrice.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView

internal class AddOnToggleHandler(
    private val vm: ProductOptionsViewModel,
    private val group: AddOnGroup,
) : Function1<AddOnOptionView, Unit> {
    override fun invoke(option: AddOnOptionView) { vm.toggleAddOn(group, option) }
}
