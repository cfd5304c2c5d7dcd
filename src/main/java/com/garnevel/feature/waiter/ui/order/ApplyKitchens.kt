/*
 * Passes the whole kitchen list to the container's rememberKitchens, unfiltered.
 */
package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.Kitchen

fun OrderViewModel.applyKitchens(all: List<Kitchen>) {
    container.rememberKitchens(all)
}
