/*
 * Invoking an instance passes its string to the view model's checkText.
 */
package com.garnevel.core.liteonline.payments

internal class PaymentsPagesCheckText(
    private val viewModel: PaymentsViewModel
) : (String) -> Unit by viewModel::checkText
