/*
 * A callable reference that takes no arguments; invoking it casts its bound receiver to
 * OnlineOrdersViewModel and calls refresh on it.
 */
package com.garnevel.feature.onlineorders

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FullOnlineCounterPanelRefresh(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        OnlineOrdersViewModel::class.java,
        "refresh",
        "refresh()V",
        0
    ), Function0<Any?> {
    override fun invoke(): Unit = (receiver as OnlineOrdersViewModel).refresh()
}
