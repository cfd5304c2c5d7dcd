/*
 * Invoking an instance passes its string to the view model's setBankAccountNumber.
 */
package com.garnevel.core.liteonline.payments

internal class BankPageSetBankAccountNumber(
    private val viewModel: PaymentsViewModel
) : (String) -> Unit by viewModel::setBankAccountNumber
