/*
 * Passes a UUID to removeDocumentCharge, casting the receiver to QuickReceiveViewModel on each
 * call.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal class RemoveDocumentChargeRef(private val receiver: Any) :
    Function1<UUID, Unit> {
    override fun invoke(p0: UUID) = (receiver as QuickReceiveViewModel).removeDocumentCharge(p0)
}
