/*
 * Invoking an instance passes its string to the view model's setBankName.
 */
package com.garnevel.core.liteonline.payments

internal class BankPageSetBankName(
    private val viewModel: PaymentsViewModel
) : (String) -> Unit by viewModel::setBankName
