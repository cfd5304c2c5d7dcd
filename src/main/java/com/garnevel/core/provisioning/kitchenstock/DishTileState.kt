/*
 * Models a dish tile as none, sold out, or portions left.
 */
package com.garnevel.core.provisioning.kitchenstock

sealed interface DishTileState {
    data object None : DishTileState
    data object SoldOut : DishTileState
    data class Left(val portions: Int) : DishTileState
}
