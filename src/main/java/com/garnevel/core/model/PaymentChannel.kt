/*
 * Lists payment channels, each carrying a fixed integer code.
 */
package com.garnevel.core.model

enum class PaymentChannel(override val cs: Int) : CsEnum {
    Cash(0), QR(1), EWallet(2), Card(3), Manual(4), Credit(5), Marketplace(6), ShoppingVoucher(7)
}
