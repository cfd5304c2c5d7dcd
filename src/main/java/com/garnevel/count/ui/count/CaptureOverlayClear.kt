/*
 * Clears the capture overlay count by calling model.clearCount() when invoked.
 */
package com.garnevel.count.ui.count

internal class CaptureOverlayClear(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.clearCount()
}
