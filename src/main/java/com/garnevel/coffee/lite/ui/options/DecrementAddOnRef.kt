package com.garnevel.coffee.lite.ui.options

import com.garnevel.feature.checkout.AddOnOptionView

/**
 * `(AddOnOptionView) -> Unit` for decrementing quantity, bound to
 * [ProductOptionsViewModel.decrementAddOn].
 */
internal class DecrementAddOnRef(private val viewModel: ProductOptionsViewModel) : (AddOnOptionView) -> Unit {
    /**
     * Takes no group, so the option alone is passed to the VM for decrementing.
     */
    override fun invoke(option: AddOnOptionView) = viewModel.decrementAddOn(option)
}
