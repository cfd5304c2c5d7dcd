/*
 * Pairs a tag and a string resource label with an optional AlarmLevel.
 */
package com.garnevel.core.fnbui

import androidx.annotation.StringRes

private data class LevelChoice(
    val tag: String,
    @StringRes val label: Int,
    val level: AlarmLevel?,
)
