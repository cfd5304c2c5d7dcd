package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names DeliveryDateRange by its package path, so moving that class means updating
 * this string.
 */
internal class SelectDeliveryRangeRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, QuickReceiveViewModel::class.java, "selectDeliveryRange", "selectDeliveryRange(Lcom/garnevel/quickreceive/ui/DeliveryDateRange;)V", 0),
    Function1<DeliveryDateRange, Unit> {
    override fun invoke(p0: DeliveryDateRange) = (receiver as QuickReceiveViewModel).selectDeliveryRange(p0)
}
