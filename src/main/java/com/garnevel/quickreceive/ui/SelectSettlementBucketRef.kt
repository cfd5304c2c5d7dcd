package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.SettlementBucket
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one view model instance; invoke casts the receiver, so any other type throws
 * ClassCastException.
 */
internal class SelectSettlementBucketRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, QuickReceiveViewModel::class.java, "selectSettlementBucket", "selectSettlementBucket(Lcom/garnevel/core/stockops/SettlementBucket;)V", 0),
    Function1<SettlementBucket, Unit> {
    override fun invoke(p0: SettlementBucket) = (receiver as QuickReceiveViewModel).selectSettlementBucket(p0)
}
