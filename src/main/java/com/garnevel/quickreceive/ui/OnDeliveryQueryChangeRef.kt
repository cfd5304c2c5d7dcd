package com.garnevel.quickreceive.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards each query string unchanged to onDeliveryQueryChange on the bound view model.
 */
internal class OnDeliveryQueryChangeRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, QuickReceiveViewModel::class.java, "onDeliveryQueryChange", "onDeliveryQueryChange(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(p0: String) = (receiver as QuickReceiveViewModel).onDeliveryQueryChange(p0)
}
