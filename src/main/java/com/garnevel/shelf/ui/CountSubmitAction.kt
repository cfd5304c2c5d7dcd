package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class CountSubmitAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "submitCount", "submitCount()V", 0), Function0<Any?> {
    /**
     * The receiver must be a ShelfViewModel, or the cast throws.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).submitCount()
    }
}
