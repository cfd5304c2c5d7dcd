package com.garnevel.core.posui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Press-and-hold tap detector that triggers confirmation after holding for the configured duration.
 *
 * Listens for press gestures on the composable. When a press is detected, starts the hold animation.
 * If the press is released before the hold completes, the progress bar resets to zero. If released
 * after the hold completes, nothing happens (the callback already fired).
 *
 * @param armed whether the hold detector should be active
 * @param coroutineScope the scope for running animations
 * @param progress animatable tracking the hold fill progress (0f to 1f)
 * @param holdMillis how long to hold before triggering confirm
 * @param haptics haptic feedback to fire on completion
 * @param fired mutable state that gets set to true when hold completes
 * @param confirm state holding the callback to invoke on completion
 */
internal class TapDetector(
    private val armed: Boolean,
    private val coroutineScope: CoroutineScope,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val holdMillis: Int,
    private val haptics: HapticFeedback,
    private val fired: MutableState<Boolean>,
    private val confirm: State<() -> Unit>,
) : PointerInputEventHandler {
    /**
     * Returning from here ends gesture handling for this handler.
     */
    override suspend fun PointerInputScope.invoke() {
        // armed is fixed per instance, so a different value takes effect only through a new
        // handler; unarmed, presses do nothing.
        if (!armed) return
        // A new HoldGestureHandler per press; this is the PressGestureScope it waits on for
        // release.
        detectTapGestures(onPress = { offset ->
            HoldGestureHandler(coroutineScope, progress, holdMillis, haptics, fired, confirm).invoke(this, offset)
        })
    }
}
