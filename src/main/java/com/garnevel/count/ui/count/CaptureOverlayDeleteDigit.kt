/*
 * Removes a digit from the capture overlay count through model.deleteDigit().
 */
package com.garnevel.count.ui.count

internal class CaptureOverlayDeleteDigit(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.deleteDigit()
}
