/*
 * Forwards the Boolean flag unchanged to the view model's setRememberMatch method.
 */
package com.garnevel.quickreceive.ui

class SetRememberMatchAction(private val viewModel: QuickReceiveViewModel) : (Boolean) -> Unit {
    override fun invoke(remember: Boolean) {
        viewModel.setRememberMatch(remember)
    }
}
