package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Non-suspending counterpart of refreshDeliveriesOnce; it calls the same view model method.
 */
internal class RefreshDeliveriesRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, QuickReceiveViewModel::class.java, "refreshDeliveries", "refreshDeliveries()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as QuickReceiveViewModel).refreshDeliveries()
}
