/*
 * Suspending contract: issueFrom takes a ticket plus an optional receipt number and phone, and
 * redeem takes a request; both return results.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.Ticket

interface FullServicePackageActions {
    suspend fun issueFrom(
        ticket: Ticket,
        receiptNo: String? = null,
        customerPhone: String? = null,
    ): PackageIssuanceResult

    suspend fun redeem(request: PackageRedemptionRequest): PackageActionResult
}
