package com.garnevel.feature.waiter.di

/** Checks if the local cache has an employee roster */
internal class PinRosterCheck(private val container: WaiterContainer) {
    /**
     * The result comes straight from the container; nothing is cached here.
     */
    suspend operator fun invoke() = container.hasEmployeeRoster()
}
