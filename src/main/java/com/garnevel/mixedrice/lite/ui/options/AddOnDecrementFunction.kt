/*
 * Wraps the view model's add-on decrement as a function object that takes the tapped option.
 */
package com.garnevel.mixedrice.lite.ui.options

import com.garnevel.feature.checkout.AddOnOptionView

internal class AddOnDecrementFunction(private val vm: ProductOptionsViewModel) : Function1<AddOnOptionView, Unit> {
    override fun invoke(p: AddOnOptionView) { vm.decrementAddOn(p) }
}
