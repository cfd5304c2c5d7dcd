/*
 * Invoking an instance passes its string to the view model's setRiderPhone.
 */
package com.garnevel.core.liteonline.payments

internal class RidersPageSetRiderPhone(
    private val viewModel: PaymentsViewModel
) : (String) -> Unit by viewModel::setRiderPhone
