/*
 * Immutable pair of a product id and its display name.
 */
package com.garnevel.core.liteonline

data class ScreeningItem(val productId: String, val name: String)
