/*
 * Lists the final states of a gold buy-back, each tied to a fixed integer cs code.
 */
package com.garnevel.core.model

enum class GoldBuyBackStatus(override val cs: Int) : CsEnum {
    Completed(0),
    Void(1),
}
