package com.garnevel.coffee.lite.ui.pos

import java.math.BigDecimal

/**
 * One parked order — a cart that was saved for later instead of charged now, so the live
 * cart is free for the next customer. Held in [PosUiState.savedTickets]; recalling one loads
 * its [cart] back into the live cart.
 *
 * @property id a locally-generated token used to recall/cancel this exact ticket.
 * @property name the label shown on its tile — ticket, customer, or table.
 * @property cart the order itself, recalled verbatim into the live cart.
 * @property takeaway the live cart's take-away/eat-in flag at save time, restored into the
 * live flag on recall.
 */
data class SavedTicket(
    val id: String,
    val name: String,
    val cart: List<CartLine>,
    val itemCount: Int,
    val total: BigDecimal,
    val savedAt: Long,
    val cashier: String? = null,
    val takeaway: Boolean = false,
)

/**
 * Parks the live cart as a [ticket] at the end of the queue and clears the cart to start the
 * next order.
 *
 * Takeaway resets to eat-in: the mode belonged to the order being parked, not the one about
 * to be rung in.
 */
fun PosUiState.withTicketSaved(ticket: SavedTicket): PosUiState = copy(
    savedTickets = savedTickets + ticket,
    cart = emptyList(),
    takeaway = false,
    orderNote = "",
)

/**
 * Recalls the saved ticket [id] into the live cart — its [SavedTicket.cart] and
 * [SavedTicket.takeaway] replace whatever was in progress and it leaves the
 * [queue][PosUiState.savedTickets]. An unknown [id] is a no-op.
 */
fun PosUiState.withTicketActivated(id: String): PosUiState {
    /**
     * If two tickets share an id, the first one's cart and takeaway flag are loaded, but every
     * ticket with that id leaves the queue.
     */
    val ticket = savedTickets.firstOrNull { it.id == id } ?: return this
    /**
     * A ticket stores no note, so the note typed for the interrupted order is dropped rather than
     * carried onto the recalled one.
     */
    return copy(
        cart = ticket.cart,
        takeaway = ticket.takeaway,
        savedTickets = savedTickets.filterNot { it.id == id },
        orderNote = "",
    )
}

/**
 * Drops the saved ticket [id] unrecalled. An unknown [id] is a no-op.
 */
fun PosUiState.withTicketCancelled(id: String): PosUiState =
    copy(savedTickets = savedTickets.filterNot { it.id == id })
