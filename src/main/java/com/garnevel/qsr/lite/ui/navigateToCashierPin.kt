/*
 * When setup reports provisioned, replaces the back stack with the cashier PIN screen and
 * acknowledges the event.
 */
package com.garnevel.qsr.lite.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupUiState

internal suspend fun navigateToCashierPin(
    nav: NavHostController,
    vm: SetupCodeViewModel,
    state: State<SetupUiState>,
) {
    if (state.value.provisioned) {
        nav.navigate("cashierPin") {
            popUpTo(0) { inclusive = true }
        }
        // Acknowledged only when navigation happened.
        vm.onProvisionedHandled()
    }
}
