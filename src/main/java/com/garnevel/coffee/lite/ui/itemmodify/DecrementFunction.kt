package com.garnevel.coffee.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ItemModifyViewModel::decrement.
internal class DecrementFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, ItemModifyViewModel::class.java, "decrement", "decrement()V", 0), () -> Unit {
  /**
   * The receiver is cast on each call. A null or other type throws here.
   */
  override fun invoke() {
    (receiver as ItemModifyViewModel).decrement()
  }
}
