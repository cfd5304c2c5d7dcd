/*
 * Turns any Throwable into a SignUpError through the bound view model's goLiveError.
 */
package com.garnevel.core.litesignup

/** [SignUpViewModel.publish]'s error mapper. */
internal class GoLiveErrorMapper(private val viewModel: SignUpViewModel) : (Throwable) -> SignUpError {
    override fun invoke(error: Throwable) = viewModel.goLiveError(error)
}
