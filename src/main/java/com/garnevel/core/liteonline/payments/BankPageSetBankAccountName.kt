package com.garnevel.core.liteonline.payments

/**
 * Implements the String callback by forwarding each value to viewModel.setBankAccountName.
 */
private class BankPageSetBankAccountName(
    private val viewModel: PaymentsViewModel
) : (String) -> Unit by viewModel::setBankAccountName
