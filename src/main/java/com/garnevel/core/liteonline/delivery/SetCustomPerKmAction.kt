/*
 * Passes the text it receives, unparsed, straight to the view model's setCustomPerKm.
 */
package com.garnevel.core.liteonline.delivery

class SetCustomPerKmAction(private val viewModel: DeliveryViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = viewModel.setCustomPerKm(p1)
}
