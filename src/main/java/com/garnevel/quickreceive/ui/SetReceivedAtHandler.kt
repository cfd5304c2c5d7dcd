/*
 * Callback passing each OffsetDateTime it receives to the view model's setReceivedAt.
 */
package com.garnevel.quickreceive.ui

import java.time.OffsetDateTime

internal class SetReceivedAtHandler(private val viewModel: QuickReceiveViewModel) : (OffsetDateTime) -> Unit {
    override fun invoke(p1: OffsetDateTime) {
        viewModel.setReceivedAt(p1)
    }
}
