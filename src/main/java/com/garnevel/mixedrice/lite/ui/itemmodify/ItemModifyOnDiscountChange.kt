package com.garnevel.mixedrice.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the String signature must match onDiscountChange; invoke passes the argument
 * straight through.
 */
private class ItemModifyOnDiscountChange(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    ItemModifyViewModel::class.java,
    "onDiscountChange",
    "onDiscountChange(Ljava/lang/String;)V",
    0,
), Function1<String, Unit> {
    override fun invoke(`p0`: String) {
        (this.receiver as ItemModifyViewModel).onDiscountChange(`p0`)
    }
}
