/*
 * Names a dish, its ingredient, and a whole-number left count.
 */
package com.garnevel.core.provisioning.kitchenstock

data class StockWarning(val dishName: String, val ingredientName: String, val left: Int)
