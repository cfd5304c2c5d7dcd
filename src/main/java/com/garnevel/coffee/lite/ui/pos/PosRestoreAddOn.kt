/*
 * Hands a line id and a saved add-on undo entry to the view model to restore that add-on.
 */
package com.garnevel.coffee.lite.ui.pos

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.posui.counter.CartUndoEntry

import java.util.UUID

internal class PosRestoreAddOn(
    private val viewModel: PosViewModel,
) : (UUID, CartUndoEntry<AddOnItem>) -> Unit {
    override fun invoke(lineId: UUID, entry: CartUndoEntry<AddOnItem>) {
        viewModel.restoreAddOn(lineId, entry)
    }
}
