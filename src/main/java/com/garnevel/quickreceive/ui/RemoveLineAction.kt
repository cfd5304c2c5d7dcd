/*
 * Callback object that passes one line's id to a remove handler when it is invoked.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

private class RemoveLineAction(
    private val onRemove: (UUID) -> Unit,
    private val line: QuickReceiveLineUi,
) : () -> Unit {
    override fun invoke() {
        onRemove(line.lineId)
    }
}
