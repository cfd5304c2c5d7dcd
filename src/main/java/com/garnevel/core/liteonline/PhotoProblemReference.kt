/*
 * Passes the view model's photoProblem as a plain callback object.
 */
package com.garnevel.core.liteonline

internal class PhotoProblemReference(
    private val viewModel: OnlineShopViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.photoProblem()
    }
}
