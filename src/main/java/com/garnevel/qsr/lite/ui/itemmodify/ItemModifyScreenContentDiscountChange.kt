/*
 * Adapts onDiscountChange into a (String) -> Unit callback and passes each received string through
 * unchanged.
 */
package com.garnevel.qsr.lite.ui.itemmodify

import kotlin.Unit

internal class ItemModifyScreenContentDiscountChange(
    private val viewModel: ItemModifyViewModel
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        viewModel.onDiscountChange(it)
    }
}
