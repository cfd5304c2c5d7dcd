package com.garnevel.core.litemenu

import java.math.BigDecimal

/** What came of asking the server to read a menu photo or price list. */
sealed interface MenuReadResult {
    /** The dishes read, and the credit left after the read when the server told it. */
    data class Read(val dishes: List<ReadDish>, val credit: CreditLeft?) : MenuReadResult

    /** The shop has no credit for a read (HTTP 402): what is left, in what, and what a read costs. */
    data class NoCredit(
        val leftRm: BigDecimal?,
        val currency: String?,
        val scanPrice: BigDecimal?,
    ) : MenuReadResult

    /** The server would not read it; [reason] is its `Reason` code, or "HTTP <code>". */
    data class Refused(val reason: String) : MenuReadResult

    /** The server could not be reached. */
    data object Offline : MenuReadResult
}
