package com.garnevel.retail.lite.ui

import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupUiState
import com.garnevel.retail.lite.di.AppContainer

private suspend fun handleProvisioned(
    vm: SetupCodeViewModel,
    container: AppContainer,
    activity: Context,
    nav: NavHostController,
    state: State<SetupUiState>,
) {
    // Nothing happens until the setup state reports provisioning.
    if (!state.value.provisioned) return
    // Acknowledged before the hand-off, so this runs even when handOff returns true.
    vm.onProvisionedHandled()
    // Try the hand-off first; only continue here if it did not happen.
    if (handOff(container, activity, null)) return
    if (container.provisioningStore.isProvisioned) {
        // Clear the whole back stack so there is no way back to setup.
        nav.navigate("cashierPin") {
            popUpTo(0) { inclusive = true }
        }
    } else {
        // Not provisioned in the store: let the view model start over.
        vm.onAppear()
    }
}
