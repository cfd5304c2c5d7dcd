/*
 * Exposes the PIN entry view model's delete action as a no-argument callback.
 */
package com.garnevel.shelf

import com.garnevel.core.stockops.session.StockOpsPinEntryViewModel

class ProvisionedAppOnDelete(private val viewModel: StockOpsPinEntryViewModel) : () -> Unit
{
    override fun invoke() = viewModel.onDelete()
}
