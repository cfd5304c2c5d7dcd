/*
 * A suspending callback that receives a coroutine scope and calls refreshRejected on the held view
 * model.
 */
package com.garnevel.quickreceive.ui

import kotlinx.coroutines.CoroutineScope

internal class RefreshRejected(private val viewModel: QuickReceiveViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        viewModel.refreshRejected()
    }
}
