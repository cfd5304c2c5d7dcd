package com.garnevel.mixedrice.lite.ui

import com.garnevel.core.model.Product
import com.garnevel.mixedrice.lite.di.AppContainer
import java.math.BigDecimal

/** Edit a product's price. Thin wrapper over [AppContainer.setProductPrice]. */
suspend fun AppContainer.changeProductPrice(
    product: Product,
    newPrice: BigDecimal,
): Result<Product> = setProductPrice(product, newPrice)
