package com.garnevel.coffee.lite.ui.options

import com.garnevel.feature.checkout.VarianceGroup
import java.util.UUID

/**
 * `(UUID) -> Unit` that forwards to the VM's selectVariance
 * for the bound [group]'s groupId.
 */
internal class VarianceSelectCallback(
    private val model: ProductOptionsViewModel,
    private val group: VarianceGroup,
) : (UUID) -> Unit {
    /**
     * The group id comes from the bound group, not from the chosen id.
     */
    override fun invoke(pvId: UUID) {
        model.selectVariance(group.groupId, pvId)
    }
}
