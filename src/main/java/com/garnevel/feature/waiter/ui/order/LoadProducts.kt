/*
 * Reads all products from the container's product store, without suspending; never null.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.Product

internal fun OrderViewModel.loadProducts(): List<Product> =
    container.productStore.all()
