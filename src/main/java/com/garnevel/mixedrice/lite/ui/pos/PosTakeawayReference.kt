/*
 * Forwards the takeaway flag to setTakeaway on a PosViewModel receiver.
 */
package com.garnevel.mixedrice.lite.ui.pos

internal class PosTakeawayReference(private val receiver: Any?) : (Boolean) -> Unit {
    override fun invoke(p0: Boolean) {
        (receiver as PosViewModel).setTakeaway(p0)
    }
}
