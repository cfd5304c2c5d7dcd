/*
 * Asks the view model to remove one add-on, given a line id and an index.
 */
package com.garnevel.coffee.lite.ui.pos

import java.util.UUID

internal class PosRemoveAddOn(
    private val viewModel: PosViewModel,
) : (UUID, Int) -> Unit {
    override fun invoke(lineId: UUID, addOnIndex: Int) {
        viewModel.removeAddOn(lineId, addOnIndex)
    }
}
