/*
 * Gives the lite screens one shared name each for the back, minus and plus glyphs, each read
 * through a getter over a standard Material icon.
 */
package com.garnevel.core.liteui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.ui.graphics.vector.ImageVector

/** The glyphs the lite screens share. */
object LiteIcons {
    val Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Minus: ImageVector get() = Icons.Filled.Remove
    val Plus: ImageVector get() = Icons.Filled.Add
}
