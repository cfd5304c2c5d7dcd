package com.garnevel.mixedrice.lite.ui.pos

import java.math.BigDecimal

/**
 * A ticket set aside from the current sale and recallable later. [cart] is the full [CartLine]
 * state so recall restores the order; `itemCount`/`total` are snapshotted for display.
 */
data class SavedTicket(
    val id: String,
    val name: String,
    val cart: List<CartLine>,
    val itemCount: Int,
    val total: BigDecimal,
    val savedAt: Long,
    /** Cashier who saved the ticket, if known. */
    val cashier: String? = null,
    /** Whether the set-aside sale was marked takeaway, so activation restores the mode. */
    val takeaway: Boolean = false,
)
