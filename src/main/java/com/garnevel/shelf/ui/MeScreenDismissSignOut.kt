/*
 * Wraps the view model's dismiss-sign-out call as a no-argument function object.
 */
package com.garnevel.shelf.ui

internal class MeScreenDismissSignOut(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSignOut()
    }
}
