package com.garnevel.mixedrice.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver must be an ItemModifyViewModel; invoke casts it and throws ClassCastException
 * otherwise.
 */
private class ItemModifySetPercent(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ItemModifyViewModel::class.java,
    "setPercent",
    "setPercent()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as ItemModifyViewModel).setPercent()
    }
}
