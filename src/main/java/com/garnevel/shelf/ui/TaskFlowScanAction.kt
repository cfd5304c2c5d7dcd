package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class TaskFlowScanAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ShelfViewModel::class.java, "onScan", "onScan(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * The scanned code is forwarded as it is, even an empty string.
     */
    override fun invoke(code: String) {
        (this.receiver as ShelfViewModel).onScan(code)
    }
}
