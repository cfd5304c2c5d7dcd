package com.garnevel.retail.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.AddOnOptionView

/** Toggle-handler helper used by the add-on items lambda. */
internal class AddOnToggleHandler(private val vm: ProductOptionsViewModel, private val group: AddOnGroup) : (AddOnOptionView) -> Unit {
    /**
     * Passes the whole captured group along with the option, not just the group's id.
     */
    override fun invoke(option: AddOnOptionView) {
        vm.toggleAddOn(group, option)
    }
}
