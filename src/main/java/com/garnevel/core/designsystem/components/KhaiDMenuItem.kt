package com.garnevel.core.designsystem.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Model for one row in a [KhaiDTabBar] avatar sheet menu list.
 *
 * The call site builds the list — the design system owns the row layout
 * (label + icon) but not the content.
 */
data class KhaiDMenuItem(
    /** Row label. E.g. "Switch User". */
    val label: String,
    /** Leading icon. E.g. `Icons.Filled.SwapHoriz`. */
    val icon: ImageVector,
    /** Tap handler. */
    val onClick: () -> Unit,
    /** Draw an update dot on the row's leading icon. Default false. */
    val showUpdateDot: Boolean = false,
    /** When false the row is disabled. Default true. */
    val enabled: Boolean = true,
    /** Optional test tag. */
    val testTag: String? = null,
)
