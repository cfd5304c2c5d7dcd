/*
 * Queue ticket states, each carrying a fixed integer code in cs.
 */
package com.garnevel.core.model

enum class QueueTicketStatus(override val cs: Int) : CsEnum {
    Waiting(0),
    Called(1),
    Serving(2),
    Completed(3),
    NoShow(4),
    Cancelled(5)
}
