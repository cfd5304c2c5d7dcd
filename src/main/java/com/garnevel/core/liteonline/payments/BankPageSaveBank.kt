/*
 * Calling an instance runs saveBank on the view model bound at construction.
 */
package com.garnevel.core.liteonline.payments

internal class BankPageSaveBank(
    private val viewModel: PaymentsViewModel
) : () -> Unit by viewModel::saveBank
