/*
 * Wraps the view model's toggleDinner as a no-argument function that callers invoke.
 */
package com.garnevel.core.liteonline.delivery

class ToggleDinnerAction(private val viewModel: DeliveryViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleDinner()
}
