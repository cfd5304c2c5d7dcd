/*
 * Hands a product and its new price to the container, returning the container's Result that holds
 * a Product.
 */
package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.model.Product
import java.math.BigDecimal

suspend fun AppNavSetProductPrice(
    container: AppContainer,
    product: Product,
    price: BigDecimal,
): Result<Product> = container.setProductPrice(product, price)
