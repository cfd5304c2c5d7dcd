package com.garnevel.qsr.lite.ui

import com.garnevel.core.model.Product
import com.garnevel.qsr.lite.di.AppContainer
import java.math.BigDecimal

/**
 * Sets an absolute price on a product (see `setProductPrice`).
 */
internal typealias ProductPriceSetter = suspend (product: Product, price: BigDecimal) -> Result<Product>

/**
 * The given price replaces the product's current price rather than adjusting it by an amount.
 */
internal fun productPriceSetter(container: AppContainer): ProductPriceSetter = { product, price ->
    container.setProductPrice(product, price)
}
