package com.garnevel.retail.lite.di

import com.garnevel.retail.lite.apporders.AppOrderClients

// Isolated implementations of named bridge lambdas from AppContainer.
internal class AppContainerAppOrderClientsFunction(
    private val receiver: AppContainer,
) : () -> AppOrderClients? {
    /**
     * Calls the container on every invocation instead of caching the returned clients.
     */
    override operator fun invoke(): AppOrderClients? = receiver.appOrderClients()
}
