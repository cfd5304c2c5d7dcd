package com.garnevel.retail.lite.ui

import androidx.compose.runtime.DisposableEffectResult
import com.garnevel.retail.lite.apporders.AppOrdersHub
import java.util.UUID

/** On dispose, reports the open order (if any) as closed to the hub. */
class OpenedOrderEffect(
    private val id: UUID?,
    private val hub: AppOrdersHub,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null id, dispose does nothing and no order is reported closed.
        id?.let { hub.closed(it) }
    }
}
