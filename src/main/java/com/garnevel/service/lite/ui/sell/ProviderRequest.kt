package com.garnevel.service.lite.ui.sell

import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.service.lite.domain.SellItem
import java.util.UUID

/** A provider request. */
sealed interface ProviderRequest {
    /** Add a service item, optionally with an already configured line. */
    data class AddService(val item: SellItem, val configured: ConfiguredLine? = null) : ProviderRequest

    /** Change the cart line with the given id. */
    data class ChangeLine(val lineId: UUID) : ProviderRequest
}
