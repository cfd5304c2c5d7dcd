package com.garnevel.mixedrice.lite.ui.itemmodify

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver must be an ItemModifyViewModel; invoke casts it and throws ClassCastException
 * otherwise.
 */
private class ItemModifySetFixed(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ItemModifyViewModel::class.java,
    "setFixed",
    "setFixed()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (this.receiver as ItemModifyViewModel).setFixed()
    }
}
