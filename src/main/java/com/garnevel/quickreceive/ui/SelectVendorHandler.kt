/*
 * Callback that hands each ConsignmentVendorDto it receives straight to the view model's
 * selectVendor, unchanged.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentVendorDto

internal class SelectVendorHandler(private val viewModel: QuickReceiveViewModel) : (ConsignmentVendorDto) -> Unit {
    override fun invoke(p1: ConsignmentVendorDto) {
        viewModel.selectVendor(p1)
    }
}
