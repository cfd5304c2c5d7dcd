/*
 * Cancels new product entry through model.cancel(), the same call CaptureOverlayCancel makes.
 */
package com.garnevel.count.ui.count

internal class NewProductCancel(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.cancel()
}
