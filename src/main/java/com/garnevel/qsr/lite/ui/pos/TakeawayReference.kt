/*
 * Forwards each takeaway flag to setTakeaway, casting the receiver to PosViewModel per call.
 */
package com.garnevel.qsr.lite.ui.pos


// Bound reference to PosViewModel.setTakeaway.
internal class TakeawayReference(
    private val receiver: Any?,
) : Function1<Boolean, Unit> {
  override operator fun invoke(takeaway: Boolean) {
    (receiver as PosViewModel).setTakeaway(takeaway)
  }
}
