/*
 * Lets one view model's finish be passed around as a () -> Unit value.
 */
package com.garnevel.core.litesignup

/** [SignUpViewModel.goLive]'s action; calls [SignUpViewModel.finish]. */
internal class FinishAction(private val viewModel: SignUpViewModel) : () -> Unit {
    override fun invoke() = viewModel.finish()
}
