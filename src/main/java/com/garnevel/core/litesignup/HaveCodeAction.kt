/*
 * Bundles the onHaveSetupCode handler, view model and two state holders into one no-argument
 * callback for haveCode.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState
import com.garnevel.core.setupui.SetupCodeViewModel

internal class HaveCodeAction(
    private val onHaveSetupCode: () -> Unit,
    private val setup: SetupCodeViewModel,
    private val setupCode: MutableState<String?>,
    private val setupCodeOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The holders are passed whole, so haveCode can see and set their current values.
     */
    override fun invoke() = haveCode(onHaveSetupCode, setup, setupCode, setupCodeOpen)
}
