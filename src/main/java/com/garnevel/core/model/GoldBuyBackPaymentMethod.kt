/*
 * Lists the payment methods for a gold buy-back, each tied to a fixed integer cs code.
 */
package com.garnevel.core.model

enum class GoldBuyBackPaymentMethod(override val cs: Int) : CsEnum {
    Cash(0),
    BankTransfer(1),
    TradeInOffset(2),
}
