/*
 * Passes a product's new price to the container's setProductPrice, so UI code can change prices
 * from a coroutine.
 */
package com.garnevel.retail.lite.ui

import com.garnevel.core.model.Product
import com.garnevel.retail.lite.di.AppContainer
import java.math.BigDecimal

suspend fun updateProductPrice(
    container: AppContainer,
    product: Product,
    decimal: BigDecimal,
) = container.setProductPrice(product, decimal)
