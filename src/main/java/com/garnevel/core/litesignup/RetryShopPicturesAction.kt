/*
 * Exposes the view model's shop-picture retry as a no-argument callback.
 */
package com.garnevel.core.litesignup

internal class RetryShopPicturesAction(private val vm: SignUpViewModel) : () -> Unit {
    override fun invoke() = vm.retryShopPictures()
}
