package com.garnevel.core.posui.cashier

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes [observer] from [lifecycleOwner]'s lifecycle when the PIN screen's effect is disposed. */
class CounterCashierPinScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal the observer stays registered and keeps getting lifecycle events after
     * the effect leaves composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
