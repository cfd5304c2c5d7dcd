/*
 * Forwards a chosen product variance id, together with this group's id, to the view model's
 * selection.
 */
package com.garnevel.mixedrice.lite.ui.options

import com.garnevel.feature.checkout.VarianceGroup
import java.util.UUID

internal class VarianceSelectHandler(
    private val vm: ProductOptionsViewModel,
    private val group: VarianceGroup,
) : Function1<UUID, Unit> {
    override fun invoke(pvId: UUID) { vm.selectVariance(group.groupId, pvId) }
}
