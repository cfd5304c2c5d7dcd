package com.garnevel.core.stockops

import java.math.BigDecimal
import java.util.UUID

/**
 * Closes a counter vendor invite: [status] "accepted" links the vendor with the given terms,
 * "declined" ends the session. [vendorSharePercent] is the vendor's share of each sale.
 */
data class CounterVendorInviteCompleteRequest(
    val status: String,
    val vendorSharePercent: BigDecimal? = null,
    val newSupplierName: String? = null,
    val selectedSupplierId: UUID? = null,
    val settlementCadence: String? = null,
)

/** Outcome of completing a counter vendor invite. */
data class CounterVendorInviteCompleteResult(val success: Boolean, val error: String? = null)
