package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer

import kotlinx.coroutines.flow.first

/** Suspends until the cashier-PIN state carries a greeting and returns that state. */
internal suspend fun awaitGreeting(container: AppContainer) =
    container.cashierPinViewModel.state.first { isGreetingSet(it) }
