package com.garnevel.core.fnbui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Плавно возвращает сдвиг строки в исходное положение (160 мс). */
internal suspend fun animateOffsetToZero(offset: Animatable<Float, AnimationVector1D>) {
    // Suspends until done; another animateTo or snapTo on offset cancels it.
    offset.animateTo(0f, tween(durationMillis = 160))
}
