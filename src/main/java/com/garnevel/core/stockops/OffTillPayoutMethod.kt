/*
 * Enumerates four payout methods, each carrying a wire string equal to its name.
 */
package com.garnevel.core.stockops

enum class OffTillPayoutMethod(val wire: String) { BankTransfer("BankTransfer"), Qr("Qr"), Cheque("Cheque"), Other("Other") }
