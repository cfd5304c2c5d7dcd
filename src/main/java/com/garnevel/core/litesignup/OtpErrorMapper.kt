package com.garnevel.core.litesignup

/** Maps an OTP failure through [SignUpViewModel.mapOtpError]. */
internal class OtpErrorMapper(private val vm: SignUpViewModel) : (Throwable) -> SignUpError {
    /**
     * Lets the view model's mapping be passed wherever a (Throwable) -> SignUpError is expected.
     */
    override fun invoke(t: Throwable) = vm.mapOtpError(t)
}
