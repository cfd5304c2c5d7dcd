/*
 * Enters a PIN digit by digit into the cashier PIN view model once its greeting shows, then clears
 * the pending PIN.
 */
package com.garnevel.qsr.lite.ui

import androidx.compose.runtime.MutableState
import com.garnevel.qsr.lite.di.AppContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun enterSignUpPin(pin: String, container: AppContainer, signUpPin: MutableState<String?>) {
    // Waits up to three seconds; the digits are entered even on timeout.
    withTimeoutOrNull(3_000) {
        container.cashierPinViewModel.state.first { it.greeting.isNotEmpty() }
    }
    pin.forEach { char ->
        container.cashierPinViewModel.onDigit(char.toString())
    }
    signUpPin.value = null
}
