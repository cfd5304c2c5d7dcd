package com.garnevel.feature.waiter.di

import com.garnevel.core.model.Employee

/** Signs in the given waiter */
internal class PinSignIn(private val container: WaiterContainer) {
    /**
     * Not suspending: sign-in returns straight from the container call.
     */
    operator fun invoke(waiter: Employee) = container.signInWaiter(waiter)
}
