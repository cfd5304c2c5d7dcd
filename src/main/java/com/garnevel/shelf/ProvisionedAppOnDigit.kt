/*
 * Forwards each digit string it receives to the PIN entry view model's digit handler.
 */
package com.garnevel.shelf

import com.garnevel.core.stockops.session.StockOpsPinEntryViewModel

class ProvisionedAppOnDigit(private val viewModel: StockOpsPinEntryViewModel) : (String) -> Unit
{
    override fun invoke(digit: String) = viewModel.onDigit(digit)
}
