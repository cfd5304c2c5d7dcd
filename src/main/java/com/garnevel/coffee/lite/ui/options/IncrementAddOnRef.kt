package com.garnevel.coffee.lite.ui.options

import com.garnevel.feature.checkout.AddOnOptionView

/**
 * `(AddOnOptionView) -> Unit` for incrementing quantity, bound to
 * [ProductOptionsViewModel.incrementAddOn].
 */
internal class IncrementAddOnRef(private val viewModel: ProductOptionsViewModel) : (AddOnOptionView) -> Unit {
    /**
     * Takes no group, so the option alone is passed to the VM for incrementing.
     */
    override fun invoke(option: AddOnOptionView) = viewModel.incrementAddOn(option)
}
