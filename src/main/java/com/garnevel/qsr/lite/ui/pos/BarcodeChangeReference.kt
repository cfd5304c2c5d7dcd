package com.garnevel.qsr.lite.ui.pos

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to PosViewModel.onBarcodeChange.
internal class BarcodeChangeReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, PosViewModel::class.java, "onBarcodeChange", "onBarcodeChange(Ljava/lang/String;)V", 0),
	Function1<String, Unit> {
  /**
   * The bound receiver is cast to PosViewModel. Any other receiver throws ClassCastException.
   */
  override operator fun invoke(barcode: String) {
    (receiver as PosViewModel).onBarcodeChange(barcode)
  }
}
