package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose; el resultado de back() se descarta.
internal class CountBackAction(receiver: Any?) : kotlin.jvm.internal.AdaptedFunctionReference(0, receiver, ShelfViewModel::class.java, "back", "back()Z", 8), Function0<Any?> {
    /**
     * AdaptedFunctionReference is needed because back() returns Boolean, not Unit.
     */
    override fun invoke() {
        (this.receiver as ShelfViewModel).back()
    }
}
