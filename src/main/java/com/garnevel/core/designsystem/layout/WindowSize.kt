package com.garnevel.core.designsystem.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/** Minimum width (dp) for an expanded window. */
internal const val EXPANDED_WIDTH_BREAKPOINT_DP = 600

/** Windows shorter than this (dp) count as short. */
internal const val SHORT_HEIGHT_BREAKPOINT_DP = 700

/** Minimum height (dp) for an expanded window. */
internal const val EXPANDED_HEIGHT_BREAKPOINT_DP = 480

@Composable
internal fun isExpandedWindow(): Boolean {
    val config = LocalConfiguration.current
    return isExpandedWindow(config.screenWidthDp, config.screenHeightDp)
}

/** True when the window is short. */
@Composable
internal fun isShortWindow(): Boolean =
    isShortWindow(LocalConfiguration.current.screenHeightDp)

/**
 * Both bounds are inclusive: 600x480 is expanded, 1000x479 is not. A window can be expanded and
 * short at once, e.g. 800x600.
 */
internal fun isExpandedWindow(screenWidthDp: Int, screenHeightDp: Int): Boolean =
    screenWidthDp >= EXPANDED_WIDTH_BREAKPOINT_DP &&
        screenHeightDp >= EXPANDED_HEIGHT_BREAKPOINT_DP

/**
 * Strict comparison: 699 dp is short, 700 is not.
 */
internal fun isShortWindow(screenHeightDp: Int): Boolean =
    screenHeightDp < SHORT_HEIGHT_BREAKPOINT_DP
