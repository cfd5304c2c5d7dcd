package com.garnevel.core.stockops.ui

import com.garnevel.core.stockops.SettlementBucket
import java.math.BigDecimal

/**
 * The reconciliation screen's flat, caller-wired labels + message formatters.
 */
data class SettlementStrings(
    /** Bucket heading, e.g. `"Underdelivered"`. */
    val bucket: (SettlementBucket) -> String,
    /** Empty-state copy, e.g. `"No underdelivered issues"`. */
    val emptyBucket: (SettlementBucket) -> String,
    /** Approval-status label for an approval-status key. */
    val status: (String) -> String,
    val money: (BigDecimal) -> String,
    val qty: (BigDecimal) -> String,
    /** `units` parts line, e.g. `"2 × ₹120 = ₹240"` from (units, pricePaise, amountPaise). */
    val unitsLine: (Int, /*pricePaise*/ BigDecimal, /*amountPaise*/
    BigDecimal) -> String,
    /** `"Approved by X"`. */
    val approvedBy: (displayName: String?) -> String,
    val paymentInFlight: String,
    val offlineList: String,
    val offlineActions: String,
    val recordPayment: String,
    /** Label prefixes. */
    val delivered: String,
    val counted: String,
    val posSold: String,
    val payable: String,
    /** Headline label for a carried balance's undelivered qty, e.g. `"Undelivered"`. */
    val undelivered: String,
    /** Chip for a fully-approved carried balance, e.g. `"Accepted"`. */
    val undeliveredAccepted: String,
    val retry: String,
)
