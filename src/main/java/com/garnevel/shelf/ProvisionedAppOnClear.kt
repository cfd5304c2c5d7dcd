/*
 * Exposes the PIN entry view model's clear action as a no-argument callback.
 */
package com.garnevel.shelf

import com.garnevel.core.stockops.session.StockOpsPinEntryViewModel

class ProvisionedAppOnClear(private val viewModel: StockOpsPinEntryViewModel) : () -> Unit
{
    override fun invoke() = viewModel.onClear()
}
