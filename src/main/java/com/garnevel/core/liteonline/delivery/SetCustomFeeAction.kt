/*
 * Passes the text it receives, unparsed, straight to the view model's setCustomFee.
 */
package com.garnevel.core.liteonline.delivery

class SetCustomFeeAction(private val viewModel: DeliveryViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = viewModel.setCustomFee(p1)
}
