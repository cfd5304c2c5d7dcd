/*
 * Binds a view model into a callback passing each add-on option to incrementAddOn.
 */
package com.garnevel.fullservice.lite.ui.options

import com.garnevel.feature.checkout.AddOnOptionView

internal class IncrementAddOnFunction(private val vm: ProductOptionsViewModel) :
    (AddOnOptionView) -> Unit {
    override fun invoke(option: AddOnOptionView) = vm.incrementAddOn(option)
}
