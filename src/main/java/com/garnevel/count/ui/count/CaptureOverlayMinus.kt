/*
 * Decreases the capture overlay count by calling model.minus() when invoked.
 */
package com.garnevel.count.ui.count

internal class CaptureOverlayMinus(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.minus()
}
