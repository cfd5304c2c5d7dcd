/*
 * Returns a no-argument callback that calls haveCode with the setup callback, the setup view model
 * and both mutable states captured at creation.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState
import com.garnevel.core.setupui.SetupCodeViewModel

internal fun haveCodeAction(
    onHaveSetupCode: () -> Unit,
    setup: SetupCodeViewModel,
    setupCode: MutableState<String?>,
    setupCodeOpen: MutableState<Boolean>,
): () -> Unit = { haveCode(onHaveSetupCode, setup, setupCode, setupCodeOpen) }
