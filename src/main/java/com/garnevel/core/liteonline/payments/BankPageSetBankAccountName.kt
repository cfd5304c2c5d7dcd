/*
 * Invoking an instance passes its string to the view model's setBankAccountName.
 */
package com.garnevel.core.liteonline.payments

internal class BankPageSetBankAccountName(
    private val viewModel: PaymentsViewModel
) : (String) -> Unit by viewModel::setBankAccountName
