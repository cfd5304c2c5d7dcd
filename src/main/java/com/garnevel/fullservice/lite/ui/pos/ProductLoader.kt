/*
 * Lists every product from the store except delivery-fee products, keeping the store's order.
 */
package com.garnevel.fullservice.lite.ui.pos

import com.garnevel.core.model.Product
import com.garnevel.core.model.isDeliveryFeeProduct

/** Lists the catalog, hiding the delivery-fee product. */
internal class ProductLoader(private val model: PosViewModel) {
    /**
     * Reads the store afresh on every call.
     */
    operator fun invoke(): List<Product> =
        model.container.productStore.all().filterNot { it.isDeliveryFeeProduct() }
}
