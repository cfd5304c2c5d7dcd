package com.garnevel.core.designsystem.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/**
 * White at 0xE6 alpha (about 90%), behind the light navigation bar's dark icons.
 */
private val LIGHT_NAV_SCRIM = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)

/**
 * Dark grey at 0x80 alpha (about 50%).
 */
private val DARK_NAV_SCRIM = Color.argb(0x80, 0x1B, 0x1B, 0x1B)

/**
 * Applies the Khai'D edge-to-edge system bars for [dark]. Call once in `onCreate`; use
 * [SystemBarsFollow] inside the theme for runtime theme changes.
 *
 * The status bar is transparent; the navigation bar gets a light or dark scrim. Bar icons follow
 * [dark].
 */
fun ComponentActivity.applySystemBars(dark: Boolean = false) {
    // In SystemBarStyle.light the second colour is used where the system cannot draw dark icons,
    // so such devices get DARK_NAV_SCRIM under light icons.
    enableEdgeToEdge(
        statusBarStyle =
            if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
            else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        navigationBarStyle =
            if (dark) SystemBarStyle.dark(DARK_NAV_SCRIM)
            else SystemBarStyle.light(LIGHT_NAV_SCRIM, DARK_NAV_SCRIM),
    )
}

/**
 * Keeps the system bars in step with the resolved [dark] scheme — call inside the theme root so a
 * light/dark toggle after launch re-applies the bar styles. The effect is keyed on the holding
 * activity + [dark] so it runs once per change. Does nothing when no [ComponentActivity] hosts the
 * composition.
 */
@Composable
fun SystemBarsFollow(dark: Boolean) {
    val activity = LocalContext.current.findComponentActivity() ?: return
    // Each run calls enableEdgeToEdge again, replacing the styles set earlier, including those
    // applied in onCreate.
    LaunchedEffect(activity, dark) { activity.applySystemBars(dark) }
}

// Walks the context chain to the hosting ComponentActivity; returns null at any other Activity or
// non-wrapper context instead of forcing the cast.
private tailrec fun Context.findComponentActivity(): ComponentActivity? =
    when (this) {
        is ComponentActivity -> this
        is Activity -> null
        is ContextWrapper -> baseContext.findComponentActivity()
        else -> null
    }
