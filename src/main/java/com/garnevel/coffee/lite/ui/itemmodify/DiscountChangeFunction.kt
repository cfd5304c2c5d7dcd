package com.garnevel.coffee.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ItemModifyViewModel::onDiscountChange.
internal class DiscountChangeFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, ItemModifyViewModel::class.java, "onDiscountChange", "onDiscountChange(Ljava/lang/String;)V", 0), (String) -> Unit {
  /**
   * The text is forwarded unchanged. Arity 1 matches the single String parameter.
   */
  override fun invoke(text: String) {
    (receiver as ItemModifyViewModel).onDiscountChange(text)
  }
}
