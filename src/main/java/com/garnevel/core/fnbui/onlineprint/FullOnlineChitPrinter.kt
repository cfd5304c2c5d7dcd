package com.garnevel.core.fnbui.onlineprint

import com.garnevel.core.fnbui.KitchenDispatcher
import com.garnevel.core.fnbui.liteorders.LiteOrderChit
import com.garnevel.core.model.OrderRequest

/**
 * Prints the kitchen chit of an accepted online order in Full mode through [KitchenDispatcher],
 * building the chit from the same [LiteOrderChit] ticket Lite prints.
 */
class FullOnlineChitPrinter(
    private val dispatcher: KitchenDispatcher,
    private val heading: () -> String,
) {
    /** Dispatches the order's chit and reports where it was routed, or [OnlineChitOutcome.NoPrinter]. */
    fun print(order: OrderRequest): OnlineChitOutcome =
        when (dispatcher.printServerFired(LiteOrderChit.ticket(order), heading())) {
            // Each dispatcher result maps to exactly one outcome. None becomes NoPrinter, so
            // callers can tell that no chit was printed. The heading is read fresh on every print.
            KitchenDispatcher.ServerFiredChit.Stations -> OnlineChitOutcome.Stations
            KitchenDispatcher.ServerFiredChit.ReceiptPrinter -> OnlineChitOutcome.ReceiptPrinter
            KitchenDispatcher.ServerFiredChit.None -> OnlineChitOutcome.NoPrinter
        }
}
