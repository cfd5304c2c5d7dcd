package com.garnevel.retail.lite.ui

import androidx.compose.runtime.MutableState
import com.garnevel.retail.lite.di.AppContainer
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun enterPin(pin: String, container: AppContainer, signUpPin: MutableState<String?>) {
    // Waits at most 3000 ms; the digits are entered even without a greeting.
    withTimeoutOrNull(3000) { awaitGreeting(container) }
    pin.forEach { container.cashierPinViewModel.onDigit(it.toString()) }
    signUpPin.value = null
}
