package com.garnevel.fullservice.lite.ui.receipts

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.Ticket
import com.garnevel.feature.checkout.TableOrders
import java.util.UUID

/**
 * Resolve the table label for [receipt] from the `reference` of the ticket
 * that produced it (see [TableOrders.tableNoOf]).
 */
fun receiptTableNumber(receipt: Receipt, findTicket: (UUID) -> Ticket?): String? =
    findTicket(receipt.ticketId)?.reference?.let(TableOrders::tableNoOf)
