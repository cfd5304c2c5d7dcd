package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class SetPlacedAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ShelfViewModel::class.java, "setPlaced", "setPlaced(I)V", 0), Function1<Int, Any?> {
    /**
     * Count reaches setPlaced unchecked; negative values are not filtered here.
     */
    override fun invoke(count: Int) {
        (this.receiver as ShelfViewModel).setPlaced(count)
    }
}
