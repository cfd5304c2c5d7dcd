package com.garnevel.core.litemenu

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Consumes taps with an empty onTap callback so they are not handled
 * by anything underneath.
 */
private val DishEditorTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // The lambda must stay empty, or its action would run on every tap.
    detectTapGestures(onTap = {})
}
