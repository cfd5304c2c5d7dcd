package com.garnevel.retail.lite.ui.options

import java.util.UUID

/** Decrement-handler helper used by the variance group items lambda. */
internal class VarianceDecrementFunction(private val vm: ProductOptionsViewModel) : (UUID) -> Unit {
    /**
     * Only the view model is captured; the variance id alone selects what to decrement.
     */
    override fun invoke(productVarianceId: UUID) {
        vm.decrementVariance(productVarianceId)
    }
}
