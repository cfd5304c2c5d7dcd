package com.garnevel.fullservice.lite.ui

import com.garnevel.core.model.Product
import com.garnevel.fullservice.lite.di.AppContainer
import java.math.BigDecimal

/**
 * The price-edit call site: sets [product]'s price to [decimal].
 */
internal suspend fun setProductPriceOf(
    container: AppContainer,
    product: Product,
    decimal: BigDecimal,
): Result<Product> = container.setProductPrice(product, decimal)
