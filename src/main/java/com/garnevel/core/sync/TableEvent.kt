/*
 * Declares five event kinds that carry no data or behaviour; declaration order sets each one's
 * ordinal.
 */
package com.garnevel.core.sync

/**
 * Live table-state events.
 */
enum class TableEvent {
    TableUpdated,
    SessionSeated,
    OrderSentToKitchen,
    SessionPaid,
    DinerOrderPlaced,
}
