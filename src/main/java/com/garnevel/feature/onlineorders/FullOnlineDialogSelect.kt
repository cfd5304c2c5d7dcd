/*
 * A single-argument callable reference bound to a receiver; invoking it with an OrderRequest casts
 * the receiver to OnlineOrdersViewModel and passes that order to select.
 */
package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FullOnlineDialogSelect(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        OnlineOrdersViewModel::class.java,
        "select",
        "select(Lcom/garnevel/core/model/OrderRequest;)V",
        0
    ), Function1<OrderRequest, Any?> {
    override fun invoke(p0: OrderRequest): Unit = (receiver as OnlineOrdersViewModel).select(p0)
}
