/*
 * Ends a lifecycle observer registration when the owning DisposableEffect leaves composition or
 * restarts, by removing the same observer instance from the owner it was added to.
 */
package com.garnevel.feature.waiter.ui.floor

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A [DisposableEffectResult] that removes [observer] from [lifecycleOwner]'s lifecycle when disposed.
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
