/*
 * Wraps the same submit-count call as ReportSubmitCount4, as a no-argument function.
 */
package com.garnevel.shelf.ui

internal class ReportSubmitCount6(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitReportCount()
    }
}
