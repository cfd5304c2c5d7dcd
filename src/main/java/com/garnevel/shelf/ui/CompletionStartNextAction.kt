package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class CompletionStartNextAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "startNext", "startNext()V", 0), Function0<Any?> {
    /**
     * Casts the receiver unchecked; a non-ShelfViewModel receiver throws ClassCastException.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).startNext()
    }
}
