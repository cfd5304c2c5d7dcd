/*
 * Invokes postCollection on the held view model whenever it is called.
 */
package com.garnevel.quickreceive.ui

class PostCollectionAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.postCollection()
    }
}
