/*
 * Calling an instance runs confirmQr on the view model bound at construction.
 */
package com.garnevel.core.liteonline.payments

internal class ConfirmPageConfirmQr(
    private val viewModel: PaymentsViewModel
) : () -> Unit by viewModel::confirmQr
