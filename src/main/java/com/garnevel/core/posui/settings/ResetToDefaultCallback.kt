/*
 * Wraps the reset-to-default action as a no-argument function object that forwards each call.
 */
package com.garnevel.core.posui.settings

internal class ResetToDefaultCallback(private val actions: LiteSettingsActions) : () -> Unit {
    override fun invoke() = actions.resetToDefault()
}
