package com.garnevel.core.litehost

/**
 * Lite-only: marks products as free items in the cart.
 */
interface LiteFreeItems {
    /** Marks [productId] free. */
    fun markFree(productId: String)

    /** Whether [productId] is marked free. */
    fun isFree(productId: String): Boolean
}
