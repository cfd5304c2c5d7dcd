/*
 * Wraps the view model's load as a no-argument function that callers invoke.
 */
package com.garnevel.core.liteonline.delivery

class DeliveryLoadAction(private val viewModel: DeliveryViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
