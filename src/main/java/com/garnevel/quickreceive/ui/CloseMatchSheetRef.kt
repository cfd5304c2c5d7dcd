/*
 * Each invocation calls the view model's closeSheet, the same call CloseSheetRef makes.
 */
package com.garnevel.quickreceive.ui

internal class CloseMatchSheetRef(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeSheet()
}
