package com.garnevel.core.fnbui.onlineprint

/** Where (if anywhere) a Full-mode online order's chit was routed. */
enum class OnlineChitOutcome {
    /** Ticket(s) sent to kitchen station printers. */
    Stations,
    /** Routed to the receipt printer. */
    ReceiptPrinter,
    /** Nothing could be routed. */
    NoPrinter,
}
