/*
 * Font size, weight and alignment of text, defaulting to 9 pt, regular and left-aligned.
 */
package com.garnevel.feature.printing

data class TextStyle(
    val sizePt: Double = 9.0,
    val bold: Boolean = false,
    val align: TextAlign = TextAlign.Left,
)
