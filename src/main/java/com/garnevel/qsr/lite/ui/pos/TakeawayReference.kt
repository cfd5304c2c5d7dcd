package com.garnevel.qsr.lite.ui.pos

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to PosViewModel.setTakeaway.
internal class TakeawayReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "setTakeaway", "setTakeaway(Z)V", 0),
	Function1<Boolean, Unit> {
  /**
   * The bound receiver is cast to PosViewModel. Any other receiver throws ClassCastException.
   */
  override operator fun invoke(takeaway: Boolean) {
    (receiver as PosViewModel).setTakeaway(takeaway)
  }
}
