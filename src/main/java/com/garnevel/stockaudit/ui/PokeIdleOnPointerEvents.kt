/*
 * Pointer input loop that calls pokeIdle once per pointer event, seen in the Initial pass before
 * child handlers, without consuming the event.
 */
package com.garnevel.stockaudit.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.pokeIdleOnPointerEvents(pokeIdle: () -> Unit) {
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        pokeIdle()
    }
}
