package com.garnevel.core.liteonline.payments

/**
 * Implements the String callback by forwarding each value to viewModel.checkText.
 */
private class PaymentsPagesCheckText(
    private val viewModel: PaymentsViewModel
) : (String) -> Unit by viewModel::checkText
