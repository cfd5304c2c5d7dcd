/*
 * Calling an instance runs addRider on the view model bound at construction.
 */
package com.garnevel.core.liteonline.payments

internal class RidersPageAddRider(
    private val viewModel: PaymentsViewModel
) : () -> Unit by viewModel::addRider
