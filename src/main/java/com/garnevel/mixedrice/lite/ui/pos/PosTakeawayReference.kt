package com.garnevel.mixedrice.lite.ui.pos

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to PosViewModel.setTakeaway. The receiver must be a PosViewModel.
 */
internal class PosTakeawayReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1, receiver, PosViewModel::class.java, "setTakeaway", "setTakeaway(Z)V", 0
), Function1<Boolean, Unit> {
    override fun invoke(p0: Boolean) {
        (receiver as PosViewModel).setTakeaway(p0)
    }
}
