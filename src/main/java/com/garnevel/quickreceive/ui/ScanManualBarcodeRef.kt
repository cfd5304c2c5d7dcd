package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no barcode argument, unlike OnManualBarcodeChangeRef, which passes the text in.
 */
internal class ScanManualBarcodeRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "scanManualBarcode", "scanManualBarcode()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).scanManualBarcode()
}
