/*
 * Binds a variance group to the view model, so a callback given only the chosen variance id
 * selects it within that group.
 */
package com.garnevel.qsr.lite.ui.options

import com.garnevel.feature.checkout.VarianceGroup
import java.util.UUID

internal class SelectVarianceAction(
    private val vm: ProductOptionsViewModel,
    private val group: VarianceGroup,
) : (UUID) -> Unit {
    override fun invoke(pvId: UUID) {
        vm.selectVariance(group.groupId, pvId)
    }
}
