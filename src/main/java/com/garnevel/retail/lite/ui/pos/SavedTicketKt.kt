@file:JvmName("SavedTicketKt")

package com.garnevel.retail.lite.ui.pos

/** Number of saved tickets. */
internal val PosUiState.savedTicketCount: Int get() = savedTickets.size

/** Park the current [cart] as [ticket] and clear the terminal for the next sale. */
internal fun PosUiState.withTicketSaved(ticket: SavedTicket): PosUiState =
    copy(cart = emptyList(), savedTickets = listOf(ticket) + savedTickets, savingTicket = false)

/**
 * Bring the ticket [id] back onto the terminal — its items become the active [cart] and it leaves
 * [savedTickets] (restoring does not re-save the previous cart).
 * No-op when [id] is unknown.
 */
internal fun PosUiState.withTicketActivated(id: String): PosUiState {
    // find takes the first ticket with this id. An unknown id returns this same state unchanged.
    val ticket = savedTickets.find { it.id == id } ?: return this
    // Every ticket with this id is removed. The current cart is overwritten without being parked.
    return copy(cart = ticket.cart, savedTickets = savedTickets.filterNot { it.id == id })
}

/** Discard a saved ticket — it just leaves [savedTickets]. */
internal fun PosUiState.withTicketCancelled(id: String): PosUiState =
    copy(savedTickets = savedTickets.filterNot { it.id == id })
