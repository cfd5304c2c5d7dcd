/*
 * Callback passing each LocalDate it receives to the view model's setDocumentDate.
 */
package com.garnevel.quickreceive.ui

import java.time.LocalDate

internal class SetDocumentDateHandler(private val viewModel: QuickReceiveViewModel) : (LocalDate) -> Unit {
    override fun invoke(p1: LocalDate) {
        viewModel.setDocumentDate(p1)
    }
}
