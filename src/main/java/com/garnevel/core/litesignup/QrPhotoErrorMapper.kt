package com.garnevel.core.litesignup

/** [SignUpViewModel.checkQrPhoto]'s error mapper; same [SignUpViewModel.qrError] as [QrErrorMapper]. */
internal class QrPhotoErrorMapper(private val viewModel: SignUpViewModel) : (Throwable) -> SignUpError {
    /**
     * Forwards to qrError, so live and photo QR failures map identically.
     */
    override fun invoke(error: Throwable) = viewModel.qrError(error)
}
