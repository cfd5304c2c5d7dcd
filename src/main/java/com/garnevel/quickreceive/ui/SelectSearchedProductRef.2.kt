/*
 * Function object taking a ReceivableProductDto; each call hands that product unchanged to the
 * view model's selectSearchedProduct.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ReceivableProductDto

internal class SelectSearchedProductRef(private val viewModel: QuickReceiveViewModel) : (ReceivableProductDto) -> Unit {
    override fun invoke(product: ReceivableProductDto) = viewModel.selectSearchedProduct(product)
}
