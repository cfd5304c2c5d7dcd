package com.garnevel.qsr.lite.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garnevel.qsr.lite.di.AppContainer

/**
 * Clears the payments and online-shop openers when the composition is disposed.
 */
class OpenerReset(
    private val container: AppContainer,
) : DisposableEffectResult {
    /**
     * Both openers are cleared together so neither outlives the composition that is being
     * disposed.
     */
    override fun dispose() {
        container.liteOrders.paymentsOpener = null
        container.liteOrders.onlineShopOpener = null
    }
}
