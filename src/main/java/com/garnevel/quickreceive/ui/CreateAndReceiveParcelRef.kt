/*
 * Adapts QuickReceiveViewModel.createAndReceiveParcel to a six-argument function value, passing
 * every argument unchanged, and casts the receiver on each call, so a wrong receiver fails only
 * when invoked.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ParcelConditionDto

internal class CreateAndReceiveParcelRef(private val receiver: Any) :
    Function6<String, String, String, ParcelConditionDto, String?, List<String>, Unit> {
    override fun invoke(
        p0: String,
        p1: String,
        p2: String,
        p3: ParcelConditionDto,
        p4: String?,
        p5: List<String>,
    ) = (receiver as QuickReceiveViewModel).createAndReceiveParcel(p0, p1, p2, p3, p4, p5)
}
