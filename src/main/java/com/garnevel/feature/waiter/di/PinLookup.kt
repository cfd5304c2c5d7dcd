package com.garnevel.feature.waiter.di

/** Provides the waiter for the given PIN */
internal class PinLookup(private val container: WaiterContainer) {
    /**
     * Suspends; the container does the actual PIN matching.
     */
    suspend operator fun invoke(pin: String) = container.findWaiterByPin(pin)
}
