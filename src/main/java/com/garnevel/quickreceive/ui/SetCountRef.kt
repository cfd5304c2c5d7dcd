/*
 * Passes a UUID, a CountField and a BigDecimal unchanged to setCount, casting the receiver to
 * QuickReceiveViewModel on each call.
 */
package com.garnevel.quickreceive.ui

import java.math.BigDecimal
import java.util.UUID

internal class SetCountRef(private val receiver: Any) :
    Function3<UUID, CountField, BigDecimal, Unit> {
    override fun invoke(p0: UUID, p1: CountField, p2: BigDecimal) = (receiver as QuickReceiveViewModel).setCount(p0, p1, p2)
}
