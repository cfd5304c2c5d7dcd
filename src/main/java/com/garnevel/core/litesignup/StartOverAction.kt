/*
 * Exposes the view model's start-over action as a no-argument callback.
 */
package com.garnevel.core.litesignup

internal class StartOverAction(private val vm: SignUpViewModel) : () -> Unit {
    override fun invoke() = vm.startOver()
}
