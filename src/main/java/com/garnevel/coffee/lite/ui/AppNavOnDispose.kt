/*
 * Acts as a Compose DisposableEffect cleanup: when disposed, it nulls both the payments and
 * online-shop openers on the container's liteOrders.
 */
package com.garnevel.coffee.lite.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garnevel.coffee.lite.di.AppContainer

class AppNavOnDispose(private val container: AppContainer) : DisposableEffectResult {
    override fun dispose() {
        // Clear the container-level openers this nav installed.
        container.liteOrders.paymentsOpener = null
        container.liteOrders.onlineShopOpener = null
    }
}
