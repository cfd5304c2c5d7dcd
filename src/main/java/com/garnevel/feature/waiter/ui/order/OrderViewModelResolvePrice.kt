package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.Product
import com.garnevel.feature.pricing.PriceResolutionContext
import java.math.BigDecimal
import kotlin.coroutines.cancellation.CancellationException

/**
 * The unit price for the product from the shared resolver, for the waiter
 * till's store and date. When resolution fails the product's own selling
 * price is used.
 */
internal suspend fun OrderViewModel.resolvePrice(product: Product): BigDecimal {
    return try {
        container.priceResolver.resolveUnitPrice(
            product,
            PriceResolutionContext(
                storeId = container.waiterTill.storeId,
                businessDate = container.waiterTill.date,
            ),
        ).unitPrice
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // Any other Throwable from the resolver falls back to the listed selling price, so a price is
        // returned unless the caller is cancelled.
        product.selling
    }
}
