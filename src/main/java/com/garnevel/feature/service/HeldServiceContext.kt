package com.garnevel.feature.service

import java.math.BigDecimal
import java.util.UUID

/**
 * Service-specific state of a held sale, kept alongside the parked ticket.
 * [Empty] for a held entry that carries none.
 *
 * @param activeAppointmentId the appointment that was active when the ticket was
 *   parked (null when there was none).
 * @param lineRedemptions the package-line selections captured at park time, each
 *   with the usage count the cashier saw.
 * @param settlesWalletEntryId the wallet-settlement entry the checkout was
 *   settling (null for a normal sale).
 * @param walletResolution the cashier's wallet-shortfall choice as a name token,
 *   if any.
 */
data class HeldServiceContext(
    val activeAppointmentId: UUID?,
    val lineRedemptions: List<HeldLineRedemption>,
    val transactionId: UUID? = null,
    val customerId: UUID? = null,
    val customerName: String = "",
    val couponCode: String? = null,
    val requestedLoyaltyPoints: BigDecimal? = null,
    val tipAmount: BigDecimal? = null,
    val tipEmployeeId: UUID? = null,
    val settlesWalletEntryId: UUID? = null,
    val walletResolution: String? = null,
) {
    companion object {
        /** No appointment, no selections — parks/restores as if nothing extra. */
        val Empty = HeldServiceContext(activeAppointmentId = null, lineRedemptions = emptyList())
    }
}
