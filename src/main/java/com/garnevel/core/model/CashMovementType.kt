/*
 * Lists the four kinds of cash movement, each with a fixed cs code.
 */
package com.garnevel.core.model

enum class CashMovementType(override val cs: Int) : CsEnum {
    Drop(0),
    TopUp(1),
    CashIn(2),
    CashOut(3),
}
