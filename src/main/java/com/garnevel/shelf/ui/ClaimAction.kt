package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class ClaimAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "claim", "claim()V", 0), Function0<Any?> {
    /**
     * The cast fails with ClassCastException unless the receiver is a ShelfViewModel.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).claim()
    }
}
