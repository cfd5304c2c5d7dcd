/*
 * Packages the view model's goToReview as a () -> Unit callback.
 */
package com.garnevel.quickreceive.ui

class GoToReviewAction(private val viewModel: QuickReceiveViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goToReview()
    }
}
