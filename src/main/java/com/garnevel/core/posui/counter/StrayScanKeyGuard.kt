package com.garnevel.core.posui.counter

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent

/**
 * While [enabled], consumes every Enter, NumPad Enter and DPAD center key
 * event before it reaches focused content, so a scanner's trailing
 * keystroke cannot press a focused control. When not enabled the modifier
 * is returned unchanged.
 */
fun Modifier.strayScanKeyGuard(enabled: Boolean): Modifier {
    if (!enabled) return this
    // Preview events reach this modifier before focused children, so returning true stops the key
    // from reaching them.
    return onPreviewKeyEvent { event ->
        when (event.key) {
            // Only these three keys are swallowed. All other keys pass through untouched.
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> true
            else -> false
        }
    }
}
