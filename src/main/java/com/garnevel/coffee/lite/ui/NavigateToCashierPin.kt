package com.garnevel.coffee.lite.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupUiState

/**
 * Opens the cashier-PIN screen once setup reports [SetupUiState.provisioned], removing the
 * provisioning screen from the back stack, then tells the view model the one-shot
 * hand-off was handled.
 */
internal fun navigateToCashierPin(
    nav: NavHostController,
    vm: SetupCodeViewModel,
    state: State<SetupUiState>,
) {
    if (state.value.provisioned) {
        // The inclusive pop also removes provisioning itself, so Back from cashierPin never
        // returns to setup.
        nav.navigate("cashierPin") { popUpTo("provisioning") { inclusive = true } }
        // Acknowledged only after navigating; while the flag stays true, each call navigates
        // again.
        vm.onProvisionedHandled()
    }
}
