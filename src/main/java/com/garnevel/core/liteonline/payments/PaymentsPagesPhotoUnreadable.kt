/*
 * Calling an instance runs photoUnreadable on the view model bound at construction.
 */
package com.garnevel.core.liteonline.payments

internal class PaymentsPagesPhotoUnreadable(
    private val viewModel: PaymentsViewModel
) : () -> Unit by viewModel::photoUnreadable
