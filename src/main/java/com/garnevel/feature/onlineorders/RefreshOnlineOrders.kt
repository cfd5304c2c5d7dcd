package com.garnevel.feature.onlineorders

import kotlin.jvm.functions.Function0

// Function adapter that refreshes the online orders view model.
internal class RefreshOnlineOrders(
    private val vm: OnlineOrdersViewModel,
) : Function0<Unit> { override fun invoke() = vm.refresh() }
