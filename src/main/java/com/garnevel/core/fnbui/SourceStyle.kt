/*
 * Groups a background color, foreground color and icon; visible only within this file.
 */
package com.garnevel.core.fnbui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class SourceStyle(
    val bg: Color,
    val fg: Color,
    val icon: ImageVector,
)
