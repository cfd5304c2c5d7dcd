/*
 * Pairs an OnlineError with an optional item name and product id.
 */
package com.garnevel.core.liteonline

data class MenuError(
    val error: OnlineError,
    val itemName: String? = null,
    val productId: String? = null,
)
