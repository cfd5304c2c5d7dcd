/*
 * Groups the text labels for a till-closure printout into one immutable value that the caller
 * builds once and passes around as a unit.
 */
package com.garnevel.feature.printing

/**
 * Only onlineOrderCash has a default, so it is the single argument a caller may omit. As a data
 * class, two instances with equal labels compare equal, and copy() can replace individual labels.
 */
data class TillClosurePrintStrings(
    val title: String,
    val till: String,
    val store: String,
    val terminal: String,
    val cashier: String,
    val opened: String,
    val closed: String,
    val printed: String,
    val sessionSummary: String,
    val transactions: String,
    val grossSales: String,
    val refunds: String,
    val refundAmount: String,
    val netSales: String,
    val voidsAndExceptions: String,
    val cancelledItems: String,
    val ticketsVoided: String,
    val cancelledCheckouts: String,
    val delayedCheckouts: String,
    val paymentBreakdown: String,
    val totalPayments: String,
    val cashActivity: String,
    val startingCash: String,
    val cashSales: String,
    val topUps: String,
    val cashIn: String,
    val onlineOrderCash: String = "Online orders cash:",
    val drops: String,
    val cashOut: String,
    val expectedCash: String,
    val countedCash: String,
    val shortOver: String
)
