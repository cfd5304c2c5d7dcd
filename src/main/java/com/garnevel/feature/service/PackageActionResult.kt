package com.garnevel.feature.service

import com.garnevel.core.model.CustomerPackageBalance
import java.util.UUID

/** Result of a package-balance action. */
sealed interface PackageActionResult {
    /**
     * Only this case carries the resulting balance; every other case, PushFailed included, names
     * the balance by its balanceId alone.
     */
    data class Applied(val balance: CustomerPackageBalance, val replayed: Boolean) : PackageActionResult
    data class Stale(val balanceId: UUID) : PackageActionResult
    data class Exhausted(val balanceId: UUID) : PackageActionResult
    data class Expired(val balanceId: UUID) : PackageActionResult
    data class Cancelled(val balanceId: UUID) : PackageActionResult
    data class NotFound(val balanceId: UUID) : PackageActionResult
    /**
     * The action could not be pushed; [error] holds the failure message, if any,
     * and [canRedeemUntilSynced] tells whether the balance may still be redeemed
     * before it is synced.
     */
    data class PushFailed(
        val balanceId: UUID,
        val error: String?,
        val canRedeemUntilSynced: Boolean = false,
    ) : PackageActionResult
}
