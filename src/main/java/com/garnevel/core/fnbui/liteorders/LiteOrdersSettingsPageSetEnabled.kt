/*
 * Wraps a LiteFnbOrdersHub as a Boolean-taking function that hands its argument unchanged to
 * hub.setEnabled.
 */
package com.garnevel.core.fnbui.liteorders

internal class LiteOrdersSettingsPageSetEnabled(private val hub: LiteFnbOrdersHub) :
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = hub.setEnabled(enabled)
}
