/*
 * Compose disposable-effect result that, on dispose, sets both lite-orders opener callbacks,
 * payments and online shop, to null.
 */
package com.garnevel.mixedrice.lite.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garnevel.mixedrice.lite.di.AppContainer

class LiteOrdersDisposable(private val container: AppContainer) : DisposableEffectResult {
    override fun dispose() {
        container.liteOrders.paymentsOpener = null
        container.liteOrders.onlineShopOpener = null
    }
}
