/*
 * Copies the setup state's provisioned flag into local state and tells the view model it was
 * handled.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupUiState

class ProvisionedWatcher(
    private val setupVm: SetupCodeViewModel,
    private val setupState: State<SetupUiState>,
    private val provisioned: MutableState<Boolean>,
) {
    fun run() {
        val s = setupState.value
        // While not provisioned nothing changes, and provisioned is never set back to false here.
        if (s.provisioned) { provisioned.value = true; setupVm.onProvisionedHandled() }
    }
}
