package com.garnevel.core.posui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the hold progress back to zero after a hold releases early. */
internal class ResetProgressAction(private val progress: Animatable<Float, AnimationVector1D>) {
    suspend operator fun invoke() {
        // Eases back to 0f over 250 ms, suspending until done or cancelled.
        progress.animateTo(0f, tween(durationMillis = 250))
    }
}
