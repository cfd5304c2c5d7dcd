/*
 * Reads the setup state once per call; when provisioned it navigates and then notifies the view
 * model, otherwise it does nothing.
 */
package com.garnevel.mixedrice.lite.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupUiState

/** Provisioned → cashier PIN screen, clearing the whole back stack. */
suspend fun navigateToCashierPinIfProvisioned(
    nav: NavHostController,
    vm: SetupCodeViewModel,
    state: State<SetupUiState>,
) {
    val target = state.value
    if (target.provisioned) {
        nav.navigate("cashierPin") { popUpTo(0) { inclusive = true } }
        // Runs only after navigate, and only on the provisioned branch.
        vm.onProvisionedHandled()
    }
}
