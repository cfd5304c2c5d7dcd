package com.garnevel.feature.service

import com.garnevel.core.model.CustomerPackageBalance

/**
 * Either the applied balance, possibly a replay, or a refusal with its reason.
 */
sealed interface PackageWriteResult {
    /** The write was applied; [balance] is the resulting balance. */
    data class Applied(
        val balance: CustomerPackageBalance,
        /** True when this result replays an already-applied operation. */
        val replayed: Boolean,
    ) : PackageWriteResult

    data class Rejected(
        val failure: PackageWriteFailure,
        val error: String? = null,
    ) : PackageWriteResult
}
