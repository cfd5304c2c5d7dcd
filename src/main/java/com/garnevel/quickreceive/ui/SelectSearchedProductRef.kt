/*
 * Forwards a ReceivableProductDto to selectSearchedProduct, and casts the untyped receiver to
 * QuickReceiveViewModel on every call rather than at construction.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ReceivableProductDto

internal class SelectSearchedProductRef(private val receiver: Any) :
    Function1<ReceivableProductDto, Unit> {
    override fun invoke(p0: ReceivableProductDto) = (receiver as QuickReceiveViewModel).selectSearchedProduct(p0)
}
