package com.garnevel.coffee.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ItemModifyViewModel::increment.
internal class IncrementFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, ItemModifyViewModel::class.java, "increment", "increment()V", 0), () -> Unit {
  /**
   * Arity 0 and signature increment()V must match the zero-argument method.
   */
  override fun invoke() {
    (receiver as ItemModifyViewModel).increment()
  }
}
