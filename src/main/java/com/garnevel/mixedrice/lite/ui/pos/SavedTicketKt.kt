@file:JvmName("SavedTicketKt")

package com.garnevel.mixedrice.lite.ui.pos

/**
 * Sets the live sale aside as [ticket] and clears the cart, takeaway mode and search.
 */
internal fun PosUiState.withTicketSaved(ticket: SavedTicket): PosUiState = copy(
    savedTickets = savedTickets + ticket,
    cart = emptyList(),
    takeaway = false,
    barcode = "",
)

/** Replaces the live cart with saved ticket [id] and removes it from the saved list, if present. */
internal fun PosUiState.withTicketActivated(id: String): PosUiState {
    // An unknown id returns the state unchanged and leaves the live cart intact.
    val ticket = savedTickets.firstOrNull { it.id == id } ?: return this
    // Any live cart is overwritten by the ticket's cart rather than merged.
    return copy(
        cart = ticket.cart,
        takeaway = ticket.takeaway,
        savedTickets = savedTickets.filterNot { it.id == id },
        barcode = "",
    )
}

/** Discards saved ticket [id] without activating it. */
internal fun PosUiState.withTicketCancelled(id: String): PosUiState =
    copy(savedTickets = savedTickets.filterNot { it.id == id })
