package com.garnevel.shelf.ui

// Referencia a un método de ShelfViewModel usada como callback de Compose.
internal class TaskFlowSecondScanAction(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, ShelfViewModel::class.java, "onScan", "onScan(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * This has the same target as TaskFlowScanAction, because both scans call onScan.
     */
    override fun invoke(code: String) {
        (this.receiver as ShelfViewModel).onScan(code)
    }
}
