package com.garnevel.feature.waiter.ui.order

/** The kitchen type used when no more specific one applies. */
internal suspend fun OrderViewModel.fallbackType(): String? = container.fallbackKitchenType()
