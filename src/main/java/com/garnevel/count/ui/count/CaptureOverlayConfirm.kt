/*
 * Confirms the capture overlay count by calling model.confirmCount() when invoked.
 */
package com.garnevel.count.ui.count

internal class CaptureOverlayConfirm(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.confirmCount()
}
