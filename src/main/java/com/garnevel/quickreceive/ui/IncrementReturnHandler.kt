/*
 * Callback passing its UUID and Int unchanged to the view model's incrementReturn.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

private class IncrementReturnHandler(private val viewModel: QuickReceiveViewModel) : (UUID, Int) -> Unit {
    override fun invoke(p1: UUID, p2: Int) {
        viewModel.incrementReturn(p1, p2)
    }
}
