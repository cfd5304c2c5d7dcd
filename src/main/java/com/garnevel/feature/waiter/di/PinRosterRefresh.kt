package com.garnevel.feature.waiter.di

/** Refreshes the local cache of the employee roster */
internal class PinRosterRefresh(private val container: WaiterContainer) {
    /**
     * Whatever the container refresh returns or throws passes to the caller.
     */
    suspend operator fun invoke() = container.refreshEmployeeRoster()
}
