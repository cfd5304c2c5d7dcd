/*
 * Callback object that passes one line's id to an increment handler when it is invoked.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

private class IncrementLineAction(
    private val onIncrement: (UUID) -> Unit,
    private val line: QuickReceiveLineUi,
) : () -> Unit {
    override fun invoke() {
        onIncrement(line.lineId)
    }
}
