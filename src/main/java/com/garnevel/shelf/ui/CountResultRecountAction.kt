package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class CountResultRecountAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "recount", "recount()V", 0), Function0<Any?> {
    /**
     * The receiver must be a ShelfViewModel, or the cast throws.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).recount()
    }
}
