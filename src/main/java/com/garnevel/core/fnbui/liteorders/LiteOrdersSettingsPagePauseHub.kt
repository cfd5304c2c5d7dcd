/*
 * Wraps a LiteFnbOrdersHub as a no-argument function; each invocation calls hub.pause().
 */
package com.garnevel.core.fnbui.liteorders

internal class LiteOrdersSettingsPagePauseHub(private val hub: LiteFnbOrdersHub) : () -> Unit {
    override fun invoke() = hub.pause()
}
