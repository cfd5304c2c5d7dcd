package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class GiveBackAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "giveBack", "giveBack()V", 0), Function0<Any?> {
    /**
     * The cast fails with ClassCastException unless the receiver is a ShelfViewModel.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).giveBack()
    }
}
