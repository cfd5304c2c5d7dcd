package com.garnevel.core.fnbui

import androidx.compose.ui.unit.Dp

/** Grid engine — columns × tile. */
data class RailGrid(val columns: Int, val tileSize: Dp)
