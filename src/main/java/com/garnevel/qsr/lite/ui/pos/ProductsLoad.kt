/*
 * Loads all stored products from the product store, leaving out any delivery fee products.
 */
package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.model.isDeliveryFeeProduct

internal suspend fun PosViewModel.loadProducts(): List<Product> =
    container.productStore.all().filter { product -> !product.isDeliveryFeeProduct() }
