package com.garnevel.fullservice.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to increment(); the receiver must be an ItemModifyViewModel or invoke throws.
 */
internal class IncrementFunction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, ItemModifyViewModel::class.java, "increment", "increment()V", 0),
    Function0<Unit> {
  public override fun invoke() {
    (this.receiver as ItemModifyViewModel).increment()
  }
}
