/*
 * Wraps the view model's saveShopfront as a callback taking the photo bytes.
 */
package com.garnevel.core.liteonline

internal class ShopfrontSaveReference(
    private val viewModel: OnlineShopViewModel,
) : (ByteArray) -> Unit {
    override fun invoke(photo: ByteArray) {
        viewModel.saveShopfront(photo)
    }
}
