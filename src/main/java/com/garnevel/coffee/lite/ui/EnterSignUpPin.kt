package com.garnevel.coffee.lite.ui

import androidx.compose.runtime.MutableState

import com.garnevel.coffee.lite.di.AppContainer

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Type the sign-up PIN via the CashierPin keypad-driving VM, then clear it. Waits up to
 * three seconds for the greeting first. One digit at a time drives the same `onDigit`
 * handler the UI keypad uses.
 */
internal suspend fun enterSignUpPin(
    pin: String,
    container: AppContainer,
    signUpPin: MutableState<String?>,
) {
    // On timeout this yields null and the digits are still typed.
    withTimeoutOrNull(3_000) { awaitGreeting(container) }
    pin.forEach { container.cashierPinViewModel.onDigit(it.toString()) }
    // Cleared only after all digits are sent; an empty pin just clears.
    signUpPin.value = null
}
