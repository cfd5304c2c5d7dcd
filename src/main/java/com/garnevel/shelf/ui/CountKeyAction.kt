package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class CountKeyAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ShelfViewModel::class.java, "countKey", "countKey(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * Forwards the key string unchanged; arity 1 matches Function1<String, Any?>.
     */
    override fun invoke(key: String) {
        (this.receiver as ShelfViewModel).countKey(key)
    }
}
