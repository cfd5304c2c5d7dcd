/*
 * Adapts the view model's setFixed into a () -> Unit callback, such as a click handler.
 */
package com.garnevel.qsr.lite.ui.itemmodify

import kotlin.Unit

internal class ItemModifyScreenContentSetFixed(
    private val viewModel: ItemModifyViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.setFixed()
    }
}
