/*
 * Turns a package redemption result into a write result: an applied result keeps its balance and
 * replayed flag, and a rejection is classified from its error text.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.PackageRedemptionResult

internal fun PackageRedemptionResult.toWriteResult(): PackageWriteResult {
    if (applied)
        return PackageWriteResult.Applied(balance, replayed)
    val reason = error
    return PackageWriteResult.Rejected(
        when {
            reason?.contains("expired", ignoreCase = true) == true ->
                PackageWriteFailure.Expired
            reason?.contains("exhausted", ignoreCase = true) == true ->
                PackageWriteFailure.Exhausted
            reason?.contains("cancelled", ignoreCase = true) == true ->
                PackageWriteFailure.Cancelled
            reason?.contains("stale", ignoreCase = true) == true ->
                PackageWriteFailure.Stale
            reason?.contains("not found", ignoreCase = true) == true ->
                PackageWriteFailure.NotFound
            else -> PackageWriteFailure.PushFailed
        },
        reason,
    )
}
