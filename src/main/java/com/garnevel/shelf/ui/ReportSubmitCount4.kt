/*
 * Wraps submitting the report count as a no-argument function object.
 */
package com.garnevel.shelf.ui

internal class ReportSubmitCount4(private val viewModel: ShelfViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitReportCount()
    }
}
