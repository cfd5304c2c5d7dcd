/*
 * Settlement payment methods, each carrying the fixed integer code that CsEnum requires.
 */
package com.garnevel.core.model

enum class SettlementPaymentMethod(override val cs: Int) : CsEnum {
    Cash(0),
    BankTransfer(1),
    QR(2),
    Credit(3),
}
