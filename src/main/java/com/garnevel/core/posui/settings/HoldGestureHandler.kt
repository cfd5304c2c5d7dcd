package com.garnevel.core.posui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Press-and-hold gesture handler that drives the hold animation and confirm callback.
 *
 * When a press is detected, starts the hold-fill animation. If released before completing,
 * the progress bar is reset.
 *
 * @param coroutineScope scope for running animation and reset coroutines
 * @param progress animatable fill progress (0f to 1f)
 * @param holdMillis duration in milliseconds to hold before firing
 * @param haptics haptic feedback performer
 * @param fired mutable flag tracking whether the hold has fired
 * @param confirm callback invoked when hold completes
 */
internal class HoldGestureHandler(
    private val coroutineScope: CoroutineScope,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val holdMillis: Int,
    private val haptics: HapticFeedback,
    private val fired: MutableState<Boolean>,
    private val confirm: State<() -> Unit>,
) {
    suspend operator fun invoke(pressScope: PressGestureScope, offset: Offset) {
        // The fill runs in its own coroutine so this handler can wait for release at the same
        // time.
        val job = coroutineScope.launch {
            FillProgressAction(progress, holdMillis, haptics, fired, confirm).invoke()
        }
        // Its result is ignored, so a cancelled press is handled the same as a release.
        pressScope.tryAwaitRelease()
        // Still active means the fill had not finished and confirm has not fired; a finished job
        // leaves the bar full.
        if (job.isActive) {
            job.cancel()
            // A new coroutine, because the cancelled fill job can no longer run the reset.
            coroutineScope.launch { ResetProgressAction(progress).invoke() }
        }
    }
}
