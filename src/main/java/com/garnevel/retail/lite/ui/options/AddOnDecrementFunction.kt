package com.garnevel.retail.lite.ui.options

import com.garnevel.feature.checkout.AddOnOptionView

/** Decrement-handler helper used by the add-on items lambda. */
internal class AddOnDecrementFunction(private val vm: ProductOptionsViewModel) : (AddOnOptionView) -> Unit {
    /**
     * Only the view model is captured; the option alone selects what to decrement.
     */
    override fun invoke(option: AddOnOptionView) {
        vm.decrementAddOn(option)
    }
}
