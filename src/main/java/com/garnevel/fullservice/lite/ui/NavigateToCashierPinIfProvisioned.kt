package com.garnevel.fullservice.lite.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupUiState

internal suspend fun navigateToCashierPinIfProvisioned(
    nav: NavHostController,
    vm: SetupCodeViewModel,
    state: State<SetupUiState>,
) {
    if (state.value.provisioned) {
        // Provisioned: go to the cashier PIN and clear the whole back stack.
        nav.navigate("cashierPin") {
            popUpTo(0) { inclusive = true }
        }
        // Acknowledged only after navigate was issued; when not provisioned, nothing at all
        // happens.
        vm.onProvisionedHandled()
    }
}
