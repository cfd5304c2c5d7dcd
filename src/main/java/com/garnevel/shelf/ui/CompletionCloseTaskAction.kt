package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class CompletionCloseTaskAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "closeTask", "closeTask()V", 0), Function0<Any?> {
    /**
     * Throws ClassCastException if built with a receiver other than ShelfViewModel.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).closeTask()
    }
}
