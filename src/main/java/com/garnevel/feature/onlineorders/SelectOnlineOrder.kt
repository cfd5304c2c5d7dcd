package com.garnevel.feature.onlineorders

import com.garnevel.core.model.OrderRequest
import kotlin.jvm.functions.Function1

// Function adapter that selects an order in the view model.
internal class SelectOnlineOrder(
    private val vm: OnlineOrdersViewModel,
) : Function1<OrderRequest, Unit> { override fun invoke(o: OrderRequest) = vm.select(o) }
