/*
 * Returned from a Compose DisposableEffect so that leaving composition removes the given observer
 * from the owner's lifecycle.
 */
package com.garnevel.coffee.lite.ui.receipts

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ReceiptListObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
