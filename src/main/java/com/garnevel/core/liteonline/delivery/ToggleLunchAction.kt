/*
 * Wraps the view model's toggleLunch as a no-argument function that callers invoke.
 */
package com.garnevel.core.liteonline.delivery

class ToggleLunchAction(private val viewModel: DeliveryViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleLunch()
}
