/*
 * Effect disposal result that removes a lifecycle observer from its owner, so the observer stops
 * getting events once the effect is disposed.
 */
package com.garnevel.fullservice.lite.ui.receipts

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ReceiptListOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
