package com.garnevel.fullservice.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to setPercent(); the receiver must be an ItemModifyViewModel or invoke throws.
 */
internal class SetPercentFunction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, ItemModifyViewModel::class.java, "setPercent", "setPercent()V", 0),
    Function0<Unit> {
  public override fun invoke() {
    (this.receiver as ItemModifyViewModel).setPercent()
  }
}
