/*
 * Wraps a LiteFnbOrdersHub as a no-argument function; each invocation calls hub.close().
 */
package com.garnevel.core.fnbui.liteorders

internal class HandoverPageCloseHub(private val hub: LiteFnbOrdersHub) : () -> Unit {
    override fun invoke() = hub.close()
}
