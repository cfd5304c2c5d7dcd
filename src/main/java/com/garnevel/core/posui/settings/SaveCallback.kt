/*
 * Adapts the save action into a no-argument function that forwards each call.
 */
package com.garnevel.core.posui.settings

internal class SaveCallback(private val actions: LiteSettingsActions) : () -> Unit {
    override fun invoke() = actions.save()
}
