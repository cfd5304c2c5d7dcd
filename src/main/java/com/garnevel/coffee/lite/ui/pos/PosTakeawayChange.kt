/*
 * Forwards the takeaway toggle's new value to the view model.
 */
package com.garnevel.coffee.lite.ui.pos

internal class PosTakeawayChange(
    private val viewModel: PosViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { viewModel.setTakeaway(value) }
}
