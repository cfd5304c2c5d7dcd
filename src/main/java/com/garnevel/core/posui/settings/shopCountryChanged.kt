/*
 * Suspends until the actions finish handling a shop country change, adding no logic of its own.
 */
package com.garnevel.core.posui.settings

internal suspend fun shopCountryChanged(actions: LiteSettingsActions) {
    actions.onShopCountryChanged()
}
