/*
 * Function object that passes a shop type string to the view model's toggleShopType.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.litesignup.SignUpViewModel

internal class ToggleShopTypeRef(private val receiver: SignUpViewModel) : (String) -> Unit {
    override fun invoke(shopType: String) {
        receiver.toggleShopType(shopType)
    }
}
