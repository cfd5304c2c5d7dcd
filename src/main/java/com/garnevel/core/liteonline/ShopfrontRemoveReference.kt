/*
 * Wraps the view model's removeShopfront as a no-argument callback object.
 */
package com.garnevel.core.liteonline

internal class ShopfrontRemoveReference(
    private val viewModel: OnlineShopViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeShopfront()
    }
}
