package com.garnevel.core.liteui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Bumps [lastInteraction] on every [PointerEventType.Press] (finger down).
 *
 * Events are observed in the initial pointer pass, before child elements handle them. The loop
 * never returns on its own; it ends when the pointer input coroutine is cancelled.
 */
suspend fun AwaitPointerEventScope.trackPresses(
  lastInteraction: MutableState<Int>,
) {
  while (true) {
    // Nothing here consumes the event, so children still receive every press after this observer
    // sees it.
    val event = awaitPointerEvent(pass = PointerEventPass.Initial)
    if (event.type == PointerEventType.Press) {
      // Only the change of value matters; past Int.MAX_VALUE it wraps negative, which is still a
      // change.
      lastInteraction.value = lastInteraction.value + 1
    }
  }
}
