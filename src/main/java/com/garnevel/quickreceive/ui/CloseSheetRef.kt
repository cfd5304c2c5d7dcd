/*
 * Each invocation calls the held view model's closeSheet, passing no arguments.
 */
package com.garnevel.quickreceive.ui

internal class CloseSheetRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeSheet()
}
