package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class CountFooterSubmitAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "submitCount", "submitCount()V", 0), Function0<Any?> {
    /**
     * Calls submitCount, the same as CountSubmitAction; only the class differs.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).submitCount()
    }
}
