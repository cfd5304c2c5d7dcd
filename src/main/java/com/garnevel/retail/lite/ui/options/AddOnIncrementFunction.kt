package com.garnevel.retail.lite.ui.options

import com.garnevel.feature.checkout.AddOnOptionView

/** Increment-handler helper used by the add-on items lambda. */
internal class AddOnIncrementFunction(private val vm: ProductOptionsViewModel) : (AddOnOptionView) -> Unit {
    /**
     * Only the view model is captured; the option alone selects what to increment.
     */
    override fun invoke(option: AddOnOptionView) {
        vm.incrementAddOn(option)
    }
}
