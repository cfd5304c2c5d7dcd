/*
 * Sends each key string, as given, to the view model's priceKey.
 */
package com.garnevel.quickreceive.ui

class PriceKeyAction(private val viewModel: QuickReceiveViewModel) : (String) -> Unit {
    override fun invoke(key: String) {
        viewModel.priceKey(key)
    }
}
