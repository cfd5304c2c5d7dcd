package com.garnevel.retail.lite.ui.pos

import java.math.BigDecimal

/**
 * A ticket parked for later — the [cart] frozen under an [id], with a [name], a [savedAt] timestamp,
 * the [itemCount] and [total]. Kept in [PosUiState.savedTickets].
 */
data class SavedTicket(
    val id: String,
    val name: String,
    val cart: List<CartLine>,
    val itemCount: Int,
    val total: BigDecimal,
    val savedAt: Long,
    // Null when no cashier was recorded for the ticket.
    val cashier: String? = null,
)
