/*
 * Converts a Throwable into a SignUpError through the view model's qrError, holding no state.
 */
package com.garnevel.core.litesignup

/** [SignUpViewModel.checkQr]'s error mapper. */
internal class QrErrorMapper(private val viewModel: SignUpViewModel) : (Throwable) -> SignUpError {
    override fun invoke(error: Throwable) = viewModel.qrError(error)
}
