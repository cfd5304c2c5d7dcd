/*
 * Forwards each key string it receives to the view model's count-key handler.
 */
package com.garnevel.shelf.ui

internal class ReportCountKey(private val viewModel: ShelfViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.reportCountKey(p0)
    }
}
