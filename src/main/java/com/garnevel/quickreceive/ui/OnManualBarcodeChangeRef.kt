package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Only forwards the text; scanManualBarcode, bound by ScanManualBarcodeRef, is a separate call.
 */
internal class OnManualBarcodeChangeRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, QuickReceiveViewModel::class.java, "onManualBarcodeChange", "onManualBarcodeChange(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(p0: String) = (receiver as QuickReceiveViewModel).onManualBarcodeChange(p0)
}
