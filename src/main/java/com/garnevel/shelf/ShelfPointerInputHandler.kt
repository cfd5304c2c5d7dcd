/*
 * Calls the session's touch for each pointer event in an endless loop that stops only when its
 * coroutine is cancelled.
 */
package com.garnevel.shelf

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ShelfPointerInputHandler(private val activity: MainActivity) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The Initial pass lets this loop see each event before child elements handle it.
            while (true) {
                awaitPointerEvent(PointerEventPass.Initial)  // observe only, don't consume
                activity.container.stockOps.session.touch()
            }
        }
    }
}
