/*
 * Adapts onHardwareScan to a (String) -> Unit callback, passing each barcode through unchanged.
 */
package com.garnevel.quickreceive.ui

internal class SetHardwareScanActiveHandler(
    private val viewModel: QuickReceiveViewModel,
) : (String) -> Unit {
    override fun invoke(barcode: String) {
        viewModel.onHardwareScan(barcode)
    }
}
