/*
 * Ticket states, each bound to a distinct cs integer from 0 to 5.
 */
package com.garnevel.core.model

enum class TicketStatus(override val cs: Int) : CsEnum {
    New(0),
    Saved(1),
    Charged(2),
    Completed(3),
    Void(4),
    Split(5),
}
