/*
 * Increases the capture overlay count by calling model.plus() when invoked.
 */
package com.garnevel.count.ui.count

internal class CaptureOverlayPlus(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.plus()
}
