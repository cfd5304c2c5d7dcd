package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class CountResultConfirmAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "finishCount", "finishCount()V", 0), Function0<Any?> {
    /**
     * Calls finishCount rather than a separate confirm method, just like CountResultFinishAction.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).finishCount()
    }
}
