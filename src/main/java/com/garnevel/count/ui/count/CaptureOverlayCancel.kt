/*
 * Cancels the capture overlay by calling model.cancel(), which NewProductCancel also calls.
 */
package com.garnevel.count.ui.count

internal class CaptureOverlayCancel(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.cancel()
}
