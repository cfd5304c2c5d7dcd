/*
 * When setup state reports provisioned, raises the local provisioned flag and then acknowledges it
 * to the setup view model; otherwise nothing changes.
 */
package com.garnevel.shelf

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnevel.core.setupui.SetupCodeViewModel
import com.garnevel.core.setupui.SetupUiState

suspend fun setupProvisionedHandler(setupVm: SetupCodeViewModel, setupState: State<SetupUiState>, provisionedState: MutableState<Boolean>) { if (setupState.value.provisioned) { provisionedState.value = true; setupVm.onProvisionedHandled() } }
