/*
 * Wraps starting a report as a no-argument function object over the view model.
 */
package com.garnevel.shelf.ui

internal class ReportStartReport(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startReport()
    }
}
