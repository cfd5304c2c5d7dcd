package com.garnevel.fullservice.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument bound reference: each discount string goes to onDiscountChange unchanged; the
 * receiver must be an ItemModifyViewModel.
 */
internal class OnDiscountChangeFunction(
  receiver: Any,
) : FunctionReferenceImpl(1, receiver, ItemModifyViewModel::class.java, "onDiscountChange", "onDiscountChange(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
  public override fun invoke(p0: String) {
    (this.receiver as ItemModifyViewModel).onDiscountChange(p0)
  }
}
