package com.garnevel.core.fnbui.liteorders

import java.util.UUID

/** State of a manual print of one Lite order's receipt. */
data class ReceiptPrint(val orderId: UUID, val state: State) {
    /**
     * Printing is the state while a print is under way; Sent and Failed are the outcomes.
     */
    enum class State { Printing, Sent, Failed }
}
