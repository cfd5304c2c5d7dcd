package com.garnevel.core.model

/**
 * Codes are fixed per constant; a new mode needs an unused code.
 */
enum class StallSellMode(override val cs: Int) : CsEnum {
    /** Sells a quantity of a packed item. */
    Packed(0),
    /** Sells a meal made to order. */
    MadeToOrder(1),
}
