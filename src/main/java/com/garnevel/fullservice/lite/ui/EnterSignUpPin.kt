/*
 * Types a stored sign-up PIN into the cashier PIN view model one digit at a time, then clears the
 * pending PIN.
 */
package com.garnevel.fullservice.lite.ui

import androidx.compose.runtime.MutableState
import com.garnevel.fullservice.lite.di.AppContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun enterSignUpPin(
    pin: String,
    container: AppContainer,
    signUpPin: MutableState<String?>,
) {
    // Waits at most 3 s for a non-empty greeting; on timeout the digits are sent anyway.
    withTimeoutOrNull(3_000) {
        container.cashierPinViewModel.state.first { it.greeting.isNotEmpty() }
    }
    for (ch in pin) container.cashierPinViewModel.onDigit(ch.toString())
    signUpPin.value = null
}
