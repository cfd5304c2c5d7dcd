package com.garnevel.retail.lite.ui.options

import com.garnevel.feature.checkout.VarianceGroup

/** Clear-handler helper used by the variance group items lambda. */
internal class VarianceClearHandler(private val vm: ProductOptionsViewModel, private val group: VarianceGroup) : () -> Unit {
    /**
     * Clears by the captured group's id, so a different group needs a new handler.
     */
    override fun invoke() {
        vm.clearVariances(group.groupId)
    }
}
