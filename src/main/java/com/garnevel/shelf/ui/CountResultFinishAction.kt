package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class CountResultFinishAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ShelfViewModel::class.java, "finishCount", "finishCount()V", 0), Function0<Any?> {
    /**
     * This has the same target as CountResultConfirmAction, because both call finishCount.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).finishCount()
    }
}
