/*
 * Adapts URL edits into a one-argument function that passes each string unchanged to the actions.
 */
package com.garnevel.core.posui.settings

internal class ServerUrlChangeCallback(private val actions: LiteSettingsActions) : (String) -> Unit {
    override fun invoke(url: String) = actions.onServerUrlChange(url)
}
