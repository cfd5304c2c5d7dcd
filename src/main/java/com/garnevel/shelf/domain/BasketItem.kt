/*
 * Pairs one shelf balance with a chosen quantity and two integer counts.
 */
package com.garnevel.shelf.domain

import com.garnevel.shelf.net.ShelfBalance

data class BasketItem(
    val balance: ShelfBalance,
    val quantity: Int,
    val now: Int,
    val free: Int,
)
