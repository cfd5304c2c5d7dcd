/*
 * Pairs the chosen items with the balances missing from the backroom. units sums every quantity,
 * while lines skips items whose quantity is zero or negative.
 */
package com.garnevel.shelf.domain

import com.garnevel.shelf.net.BasketLine
import com.garnevel.shelf.net.ShelfBalance

data class Basket(
    val items: List<BasketItem>,
    val notInBackroom: List<ShelfBalance>,
) {
    val units: Int get() = items.sumOf { it.quantity }
    val lines: List<BasketLine> get() = items
        .filter { it.quantity > 0 }
        .map { BasketLine(it.balance.locationCode, it.quantity) }
}
