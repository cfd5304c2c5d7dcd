package com.garnevel.core.designsystem.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Account identity shown in the [KhaiDTabBar] avatar sheet: an avatar
 * medallion (initials or icon), [name] + [subtitle], and optionally an
 * update indication when [updateReady].
 */
data class KhaiDAccount(
    /** Display name on the profile line. */
    val name: String,
    /** Secondary line under the name. */
    val subtitle: String,
    /** Optional initials for the avatar medallion. */
    val initials: String? = null,
    /** Optional icon used when no [initials] are provided. */
    val icon: ImageVector? = null,
    /** True when a staged update is ready. */
    val updateReady: Boolean = false,
)
