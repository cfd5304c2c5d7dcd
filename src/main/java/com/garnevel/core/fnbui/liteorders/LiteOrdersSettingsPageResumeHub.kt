/*
 * Wraps a LiteFnbOrdersHub as a no-argument function; each invocation calls hub.resume().
 */
package com.garnevel.core.fnbui.liteorders

internal class LiteOrdersSettingsPageResumeHub(private val hub: LiteFnbOrdersHub) : () -> Unit {
    override fun invoke() = hub.resume()
}
