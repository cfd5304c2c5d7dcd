package com.garnevel.core.fnbui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState

/** Сдвигает строку вслед за пальцем: сдвиг ограничен от нуля до минус большего из
 *  ширины строки и [actionPx]. */
internal suspend fun snapOffsetDuringDrag(
    offset: Animatable<Float, AnimationVector1D>,
    delta: Float,
    actionPx: Float,
    widthPx: MutableIntState,
) {
    // Only leftward swipes are allowed. Width 300 with actionPx 120 gives the range -300..0; width
    // 80 gives -120..0.
    offset.snapTo(
        (offset.value + delta).coerceIn(
            -widthPx.intValue.toFloat().coerceAtLeast(actionPx),
            0f,
        ),
    )
}
