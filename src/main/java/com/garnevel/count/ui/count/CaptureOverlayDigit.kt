/*
 * Passes each digit string pressed on the capture overlay to model.digit.
 */
package com.garnevel.count.ui.count

internal class CaptureOverlayDigit(
    private val model: CountViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.digit(value)
}
