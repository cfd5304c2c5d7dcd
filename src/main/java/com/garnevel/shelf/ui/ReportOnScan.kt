/*
 * Forwards each scanned string to the view model's scan handler as a function object.
 */
package com.garnevel.shelf.ui

internal class ReportOnScan(private val viewModel: ShelfViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.onScan(p0)
    }
}
