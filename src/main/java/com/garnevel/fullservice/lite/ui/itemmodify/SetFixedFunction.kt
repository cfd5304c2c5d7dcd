package com.garnevel.fullservice.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to setFixed(); the receiver must be an ItemModifyViewModel or invoke throws.
 */
internal class SetFixedFunction(
  receiver: Any,
) : FunctionReferenceImpl(0, receiver, ItemModifyViewModel::class.java, "setFixed", "setFixed()V", 0),
    Function0<Unit> {
  public override fun invoke() {
    (this.receiver as ItemModifyViewModel).setFixed()
  }
}
