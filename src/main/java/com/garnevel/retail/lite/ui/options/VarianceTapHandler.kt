package com.garnevel.retail.lite.ui.options

import com.garnevel.feature.checkout.VarianceGroup
import java.util.UUID

/** Tap-handler helper used by the variance group items lambda. */
internal class VarianceTapHandler(private val vm: ProductOptionsViewModel, private val group: VarianceGroup) : (UUID) -> Unit {
    /**
     * The group id comes from the captured group, so each group needs its own handler.
     */
    override fun invoke(productVarianceId: UUID) {
        vm.tapVariance(group.groupId, productVarianceId)
    }
}
