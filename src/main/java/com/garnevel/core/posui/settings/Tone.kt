/*
 * Pairs a background color with the content color drawn over it.
 */
package com.garnevel.core.posui.settings

import androidx.compose.ui.graphics.Color

data class Tone(val background: Color, val content: Color)
