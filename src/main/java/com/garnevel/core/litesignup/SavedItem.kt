/*
 * Pairs a product id and a name with whether the item is listed.
 */
package com.garnevel.core.litesignup

data class SavedItem(val productId: String, val name: String, val listed: Boolean)
