package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class SetPacksAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ShelfViewModel::class.java, "setPacks", "setPacks(I)V", 0), Function1<Int, Any?> {
    /**
     * Passes count through as given; there is no range check here.
     */
    override fun invoke(count: Int) {
        (this.receiver as ShelfViewModel).setPacks(count)
    }
}
