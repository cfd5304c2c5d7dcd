/*
 * Forwards a SettlementBucket to selectSettlementBucket, and casts the untyped receiver to
 * QuickReceiveViewModel on every call rather than at construction.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.SettlementBucket

internal class SelectSettlementBucketRef(private val receiver: Any) :
    Function1<SettlementBucket, Unit> {
    override fun invoke(p0: SettlementBucket) = (receiver as QuickReceiveViewModel).selectSettlementBucket(p0)
}
