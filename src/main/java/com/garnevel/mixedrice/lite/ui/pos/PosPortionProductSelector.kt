/*
 * A callback that stores the chosen product in the shared portion state; PosProductTapAction hands
 * it to the price gate's onTap.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.runtime.MutableState
import com.garnevel.core.model.Product

internal class PosPortionProductSelector(
    private val portionProductState: MutableState<Product?>,
) : Function1<Product, Unit> {
    override fun invoke(it: Product) {
        portionProductState.value = it
    }
}
