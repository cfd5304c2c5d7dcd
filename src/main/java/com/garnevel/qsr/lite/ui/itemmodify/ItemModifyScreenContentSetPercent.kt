/*
 * Adapts the view model's setPercent into a () -> Unit callback, such as a click handler.
 */
package com.garnevel.qsr.lite.ui.itemmodify

import kotlin.Unit

internal class ItemModifyScreenContentSetPercent(
    private val viewModel: ItemModifyViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.setPercent()
    }
}
