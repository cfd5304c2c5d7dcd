package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ReceivableProductDto

// Click handler that passes the vendor product to the pick callback.
internal class VendorProductClick(
    private val onPick: (ReceivableProductDto) -> Unit,
    private val product: ReceivableProductDto,
) : Function0<Unit> {
    /**
     * Each instance is bound to one product, so every row needs its own instance.
     */
    override fun invoke() = onPick(product)
}
