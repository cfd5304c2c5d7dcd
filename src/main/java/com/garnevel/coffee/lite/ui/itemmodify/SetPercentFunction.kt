package com.garnevel.coffee.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ItemModifyViewModel::setPercent.
internal class SetPercentFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, ItemModifyViewModel::class.java, "setPercent", "setPercent()V", 0), () -> Unit {
  /**
   * The receiver is cast on every call, so a wrong type fails at invocation, not construction.
   */
  override fun invoke() {
    (receiver as ItemModifyViewModel).setPercent()
  }
}
