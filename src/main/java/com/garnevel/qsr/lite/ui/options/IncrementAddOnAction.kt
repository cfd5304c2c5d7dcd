/*
 * Exposes the view model's add-on increment as a plain function value for use as a callback.
 */
package com.garnevel.qsr.lite.ui.options

import com.garnevel.feature.checkout.AddOnOptionView

internal class IncrementAddOnAction(private val vm: ProductOptionsViewModel) : (AddOnOptionView) -> Unit {
    override fun invoke(option: AddOnOptionView) = vm.incrementAddOn(option)
}
