package com.garnevel.mixedrice.lite.ui

import androidx.compose.runtime.MutableState

import com.garnevel.mixedrice.lite.di.AppContainer

import kotlinx.coroutines.withTimeoutOrNull

/** Types [pin] digit by digit on the cashier-PIN keypad, then clears the pending sign-up PIN. */
suspend fun enterPin(
    pin: String,
    container: AppContainer,
    signUpPinState: MutableState<String?>,
) {
    // Wait up to 3 s for the greeting; type the digits either way.
    withTimeoutOrNull(3_000) { waitForGreeting(container) }
    // Each character goes to onDigit as its own one-character string, in order.
    pin.forEach { container.cashierPinViewModel.onDigit(it.toString()) }
    // Cleared even when the greeting never arrived within the timeout.
    signUpPinState.value = null
}
