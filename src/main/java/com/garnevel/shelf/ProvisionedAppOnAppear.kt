/*
 * Exposes the PIN entry view model's appear handler as a no-argument callback.
 */
package com.garnevel.shelf

import com.garnevel.core.stockops.session.StockOpsPinEntryViewModel

class ProvisionedAppOnAppear(private val viewModel: StockOpsPinEntryViewModel) : () -> Unit
{
    override fun invoke() = viewModel.onAppear()
}
