/*
 * Disposal handle for a Compose effect: when the effect leaves composition, it removes the
 * lifecycle observer from its owner's lifecycle.
 */
package com.garnevel.retail.lite.ui.receipts

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
