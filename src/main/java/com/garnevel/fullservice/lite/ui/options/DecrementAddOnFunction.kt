/*
 * Binds a view model into a callback passing each add-on option to decrementAddOn.
 */
package com.garnevel.fullservice.lite.ui.options

import com.garnevel.feature.checkout.AddOnOptionView

internal class DecrementAddOnFunction(private val vm: ProductOptionsViewModel) :
    (AddOnOptionView) -> Unit {
    override fun invoke(option: AddOnOptionView) = vm.decrementAddOn(option)
}
