/*
 * Passes a UUID, a condition, a nullable string and a string list unchanged to
 * QuickReceiveViewModel.receiveParcel, casting the receiver on each call.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ParcelConditionDto
import java.util.UUID

internal class ReceiveParcelRef(private val receiver: Any) :
    Function4<UUID, ParcelConditionDto, String?, List<String>, Unit> {
    override fun invoke(p0: UUID, p1: ParcelConditionDto, p2: String?, p3: List<String>) = (receiver as QuickReceiveViewModel).receiveParcel(p0, p1, p2, p3)
}
