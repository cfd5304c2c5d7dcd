/*
 * Forwards each manual barcode string to onManualBarcodeChange on the receiver, cast to
 * QuickReceiveViewModel.
 */
package com.garnevel.quickreceive.ui


internal class OnManualBarcodeChangeRef(private val receiver: Any) :
    Function1<String, Unit> {
    override fun invoke(p0: String) = (receiver as QuickReceiveViewModel).onManualBarcodeChange(p0)
}
