/*
 * Holds what one navigation entry shows and calls on click; enabled by default, no test tag.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.ui.graphics.vector.ImageVector

data class KhaiDNavItem(
    val label: String,
    val icon: ImageVector,
    val selected: Boolean,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val testTag: String? = null,
)
