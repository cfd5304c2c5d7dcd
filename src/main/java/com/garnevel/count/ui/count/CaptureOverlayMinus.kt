package com.garnevel.count.ui.count

/**
 * Minus key of the capture overlay; forwards to the model with no argument.
 */
private class CaptureOverlayMinus(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.minus()
}
