/*
 * Wraps check, with a fixed view model and setup-code holder, as a no-argument callback.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState
import com.garnevel.core.setupui.SetupCodeViewModel

internal class CheckSetupCodeAction(
    private val setup: SetupCodeViewModel,
    private val setupCode: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = check(setup, setupCode)
}
