package com.garnevel.mixedrice.lite.ui.pos

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to PosViewModel.onBarcodeChange. The receiver must be a PosViewModel.
 */
internal class PosBarcodeChangeReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1, receiver, PosViewModel::class.java, "onBarcodeChange", "onBarcodeChange(Ljava/lang/String;)V", 0
), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as PosViewModel).onBarcodeChange(p0)
    }
}
