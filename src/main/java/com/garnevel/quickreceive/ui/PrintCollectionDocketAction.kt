/*
 * Invokes printCollectionDocket on the held view model whenever it is called.
 */
package com.garnevel.quickreceive.ui

class PrintCollectionDocketAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.printCollectionDocket()
    }
}
