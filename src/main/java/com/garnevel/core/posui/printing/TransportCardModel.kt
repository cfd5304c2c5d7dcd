/*
 * Holds what one printer-transport option card shows for a printer mode; cards are enabled by
 * default.
 */
package com.garnevel.core.posui.printing

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TransportCardModel(
    val mode: PrinterMode,
    val icon: ImageVector,
    val title: String,
    val supporting: String,
    val tag: String,
    val enabled: Boolean = true,
)
