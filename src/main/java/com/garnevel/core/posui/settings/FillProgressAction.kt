/*
 * Completes a press-and-hold: fills progress to 1, then vibrates, sets fired and calls confirm;
 * cancelling during the animation skips the later steps.
 */
package com.garnevel.core.posui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Fill the hold progress bar to full, then fire confirm. */
internal class FillProgressAction(
    private val progress: Animatable<Float, AnimationVector1D>,
    private val holdMillis: Int,
    private val haptics: HapticFeedback,
    private val fired: MutableState<Boolean>,
    private val confirm: State<() -> Unit>,
) {
    suspend operator fun invoke() {
        // Linear easing means that, starting from 0 with holdMillis 1000, progress reads 0.5 at
        // 500 ms.
        progress.animateTo(1f, tween(durationMillis = holdMillis, easing = LinearEasing))
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        fired.value = true
        // Reads confirm.value at this moment, so whichever callback the State holds now is the one
        // that runs.
        confirm.value.invoke()
    }
}
