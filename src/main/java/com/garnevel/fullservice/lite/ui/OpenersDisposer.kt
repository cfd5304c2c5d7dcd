package com.garnevel.fullservice.lite.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garnevel.fullservice.lite.di.AppContainer

/**
 * Clears this container's lite order openers
 * (`paymentsOpener` / `onlineShopOpener`) when the
 * shell leaves composition.
 */
internal class OpenersDisposer(
    private val container: AppContainer,
) : DisposableEffectResult {
    override fun dispose() {
        // Both openers are cleared together, so neither keeps a callback from the shell after it
        // leaves composition.
        container.liteOrders.paymentsOpener = null
        container.liteOrders.onlineShopOpener = null
    }
}
