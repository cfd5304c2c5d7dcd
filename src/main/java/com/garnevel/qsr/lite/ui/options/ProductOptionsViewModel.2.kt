package com.garnevel.qsr.lite.ui.options

import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.SalesChannelPricing
import java.util.UUID

/**
 * [ConfiguredLine] for the current options state. When a sales channel is selected and the
 * product has a price for it, the variances are repriced for that channel (the channel's own
 * pseudo-variance is left out) before the line is configured with the [ProductOptionsAssembler] totals.
 */
fun configuredOptionsLine(product: Product, state: ProductOptionsUiState): ConfiguredLine {
    var result = ProductOptionsAssembler
        .buildResult(state.varianceGroups, state.addOnGroups, state.selectedVarianceIds, state.addOnQty, state.quantity)

    // The channel id is read from selectedVariance under the reserved group key. With no channel
    // selected, or no price for that channel on the product, channelPrice is null and the
    // assembler result is configured unchanged.
    val channelPrice = state.selectedVariance[SALES_CHANNEL_GROUP_ID]
        ?.let { channelId -> product.channelPrices.find { it.salesChannelId == channelId } }
    if (channelPrice != null) {
        // Only the variances list is replaced; the add-ons and quantity in the built result are
        // kept.
        result = result.copy(
            variances = SalesChannelPricing.variancesOnChannel(
                product,
                channelPrice,
                result.variances.filter { it.productVarianceId != channelPrice.salesChannelId },
            ),
        )
    }

    return ProductOptionsAssembler.configure(product, state.basePrice, result)
}

/**
 * Reserved variance-group id for the synthetic "Sales Channel" group. It doubles as the
 * `selectedVariance` map key for the selected channel.
 */
val SALES_CHANNEL_GROUP_ID: UUID = UUID.fromString("5a1e5c4a-0000-0000-0000-000000000001")
