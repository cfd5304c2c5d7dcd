package com.garnevel.service.lite.di

// Asks the container to drain its queue.
internal class TriggerDrainAction(private val container: AppContainer) : () -> Unit {
    /**
     * As a plain function, callers can start a drain without holding the container.
     */
    override fun invoke() = container.triggerDrain()
}
