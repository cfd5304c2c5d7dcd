/*
 * Lists kitchens; null when no client exists or listing fails.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.Kitchen

internal suspend fun OrderViewModel.loadKitchens(): List<Kitchen>? =
    container.kitchenClient()?.list()?.getOrNull()
