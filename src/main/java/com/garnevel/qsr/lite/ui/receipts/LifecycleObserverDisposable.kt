/*
 * Detaches a lifecycle observer when its Compose disposable effect ends, so the observer stops
 * getting lifecycle events once it leaves composition.
 */
package com.garnevel.qsr.lite.ui.receipts

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes a [LifecycleEventObserver] from a [LifecycleOwner] on disposal. */
class LifecycleObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
