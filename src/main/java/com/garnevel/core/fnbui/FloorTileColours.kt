package com.garnevel.core.fnbui

import androidx.compose.ui.graphics.Color

/**
 * Colour roles for a single floor tile.
 */
data class FloorTileColours(val container: Color, val content: Color)
