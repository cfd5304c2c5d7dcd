package com.garnevel.core.liteui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler that counts presses into [lastInteraction] via [trackPresses].
 */
class LiteSaleDonePressHandler(private val lastInteraction: MutableState<Int>) :
  PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // This suspends until the pointer input coroutine is cancelled, because trackPresses never
    // returns.
    awaitPointerEventScope { trackPresses(lastInteraction) }
  }
}
