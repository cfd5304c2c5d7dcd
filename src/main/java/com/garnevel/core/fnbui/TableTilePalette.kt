package com.garnevel.core.fnbui

import androidx.compose.ui.graphics.Color

/** Container, content and chip colors for one tile state. */
data class TableTilePalette(
    val container: Color,
    val content: Color,
    val chip: Color,
    val onChip: Color,
    /** Optional edge colour. */
    val edge: Color? = null,
    /** Optional dashed-stroke colour. */
    val dashed: Color? = null,
    /** Optional hatch colour. */
    val hatch: Color? = null,
)
