/*
 * Checks setup state once per call and, when provisioned, navigates to the PIN screen and then
 * tells the view model.
 */
package com.garnevel.service.lite.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupUiState
import kotlinx.coroutines.CoroutineScope

/** Once setup reports provisioned, replaces the provisioning screen with the cashier PIN screen. */
internal class ProvisionedNavAction(
    private val nav: NavHostController,
    private val vm: SetupCodeViewModel,
    private val stateDelegate: State<SetupUiState>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (stateDelegate.value.provisioned) {
            // Setting inclusive to true also removes the provisioning entry itself, so Back cannot
            // return to setup.
            nav.navigate("cashierPin") { popUpTo("provisioning") { inclusive = true } }
            // Reported only after the navigate call has been issued.
            vm.onProvisionedHandled()
        }
    }
}
