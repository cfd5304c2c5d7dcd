/*
 * Reports every pointer event to the session through touch, so input anywhere counts as activity.
 */
package com.garnevel.quickreceive

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PointerSessionTouchHandler(
    private val activity: MainActivity,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees events before children and nothing consumes them, so
                // children still get every gesture.
                awaitPointerEvent(PointerEventPass.Initial)
                // Every pointer event counts as session activity.
                activity.container.stockOps.session.touch()
            }
        }
    }
}
