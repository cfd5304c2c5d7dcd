package com.garnevel.coffee.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ItemModifyViewModel::setFixed.
internal class SetFixedFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, ItemModifyViewModel::class.java, "setFixed", "setFixed()V", 0), () -> Unit {
  /**
   * Arity 0 matches setFixed()V. The receiver is not checked until invocation.
   */
  override fun invoke() {
    (receiver as ItemModifyViewModel).setFixed()
  }
}
