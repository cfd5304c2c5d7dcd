/*
 * Passes the text it receives, unparsed, straight to the view model's setCustomKm.
 */
package com.garnevel.core.liteonline.delivery

class SetCustomKmAction(private val viewModel: DeliveryViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = viewModel.setCustomKm(p1)
}
