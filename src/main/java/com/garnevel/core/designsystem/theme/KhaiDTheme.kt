/*
 * Themes each Khai-D app with Material 3 and makes the active app readable from any composable
 * beneath it. The KhaiDTheme composable provides the app through LocalKhaiDApp and then wraps
 * content in MaterialTheme with the scheme from khaiDColorScheme. That function looks up the app's
 * hue and plugs it into the tertiary roles of an otherwise fixed light palette. The KhaiDTheme
 * object reads the same local, so its getters work only inside that composable's content.
 */
package com.garnevel.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Reads the current app from LocalKhaiDApp on each access; called outside KhaiDTheme content, both
 * getters reach the default factory and throw.
 */
object KhaiDTheme {
  val app: KhaiDApp @Composable get() = LocalKhaiDApp.current
  /**
   * hue is a computed extension, so every read builds a fresh KhaiDAppHue; reads for the same app
   * still give equal values since it is a data class.
   */
  val hue: KhaiDAppHue @Composable get() = LocalKhaiDApp.current.hue
}

/**
 * The active app. Provided once, at each activity's root, by [KhaiDTheme]; reading it outside the
 * theme throws.
 */
val LocalKhaiDApp: ProvidableCompositionLocal<KhaiDApp> = staticCompositionLocalOf<KhaiDApp> {
    // A static local suits a value set once per root: changing it recomposes the whole provided
    // subtree instead of tracking individual readers.
    error("KhaiDTheme must provide the current app")
}

/** The per-app accent hue. */
val KhaiDApp.hue: KhaiDAppHue
    get() = when (this) {
        // The when has no else branch, so it must name every KhaiDApp; adding an app to the enum
        // without a hue here stops compilation.
        KhaiDApp.Receive -> KhaiDAppHue(
            top = Color(0xFF67B36A),
            deep = Color(0xFF317F38),
            dark = Color(0xFF226929),
            container = Color(0xFFE4F6E4),
            onContainer = Color(0xFF17501D),
        )
        KhaiDApp.Shelf -> KhaiDAppHue(
            top = Color(0xFF2E9A90),
            deep = Color(0xFF168179),
            dark = Color(0xFF0D5E58),
            container = Color(0xFFDDF3F0),
            onContainer = Color(0xFF0A4A45),
        )
        KhaiDApp.Vendor -> KhaiDAppHue(
            top = Color(0xFF849264),
            deep = Color(0xFF3B4930),
            dark = Color(0xFF343D29),
            container = Color(0xFFE9EDDF),
            onContainer = Color(0xFF303B25),
        )
        KhaiDApp.Kitchen -> KhaiDAppHue(
            top = Color(0xFF4F7391),
            deep = Color(0xFF2F4F6B),
            dark = Color(0xFF223B50),
            container = Color(0xFFE1EAF2),
            onContainer = Color(0xFF1A2E40),
        )
        KhaiDApp.Stall -> KhaiDAppHue(
            top = Color(0xFFE2805E),
            deep = Color(0xFFA84D2B),
            dark = Color(0xFF8E3B1C),
            container = Color(0xFFFEECE5),
            onContainer = Color(0xFF6D2C13),
        )
        KhaiDApp.Audit -> KhaiDAppHue(
            top = Color(0xFFAB8BE3),
            deep = Color(0xFF7857AB),
            dark = Color(0xFF634590),
            container = Color(0xFFF2EDFE),
            onContainer = Color(0xFF4B346F),
        )
        KhaiDApp.CampurWaiter -> KhaiDAppHue(
            top = Color(0xFFC3972A),
            deep = Color(0xFF886602),
            dark = Color(0xFF705301),
            container = Color(0xFFF9EFDA),
            onContainer = Color(0xFF553E00),
        )
        KhaiDApp.Count -> KhaiDAppHue(
            top = Color(0xFF6E9EEF),
            deep = Color(0xFF3C6AB6),
            dark = Color(0xFF2D569A),
            container = Color(0xFFE8F1FE),
            onContainer = Color(0xFF204177),
        )
        KhaiDApp.Waiter -> KhaiDAppHue(
            top = Color(0xFFDA7BAA),
            deep = Color(0xFFA14876),
            dark = Color(0xFF873761),
            container = Color(0xFFFFE9F3),
            onContainer = Color(0xFF68284A),
        )
    }

/**
 * Khai'D colour scheme for one app — a fixed primary, secondary, neutral and error palette, with
 * the tertiary roles keyed to this app's hue.
 */
fun khaiDColorScheme(app: KhaiDApp): ColorScheme {
    // The hue feeds only tertiary roles: deep becomes tertiary and onTertiaryFixedVariant,
    // container becomes tertiaryContainer and tertiaryFixed, onContainer fills both matching
    // on-roles, and top becomes tertiaryFixedDim. For Receive, tertiary is 0xFF317F38 and
    // tertiaryContainer is 0xFFE4F6E4.
    val h = app.hue
    // Every app shares all other roles, so two apps' schemes differ only in the tertiary group;
    // onTertiary stays white whatever the hue.
    return lightColorScheme(
        primary = Color(0xFF067A6B), onPrimary = Color.White,
        primaryContainer = Color(0xFFD6F7EF), onPrimaryContainer = Color(0xFF03483E),
        inversePrimary = Color(0xFF7BD9C6),
        secondary = Color(0xFF5B6B63), onSecondary = Color.White,
        secondaryContainer = Color(0xFFE6EEEB), onSecondaryContainer = Color(0xFF14201B),
        tertiary = h.deep, onTertiary = Color.White,
        tertiaryContainer = h.container, onTertiaryContainer = h.onContainer,
        background = Color(0xFFF3FAF7), onBackground = Color(0xFF14201B),
        surface = Color.White, onSurface = Color(0xFF14201B),
        surfaceVariant = Color(0xFFE6EEEB), onSurfaceVariant = Color(0xFF5B6B63),
        surfaceTint = Color(0xFF067A6B),
        inverseSurface = Color(0xFF243330), inverseOnSurface = Color(0xFFEAF2EE),
        error = Color(0xFFDC2626), onError = Color.White,
        errorContainer = Color(0xFFFDE8E8), onErrorContainer = Color(0xFF8C1D18),
        outline = Color(0xFF8A9993), outlineVariant = Color(0xFFD9E3E0),
        scrim = Color.Black,
        surfaceBright = Color.White, surfaceDim = Color(0xFFE6EEEB),
        surfaceContainerLowest = Color.White, surfaceContainer = Color(0xFFF0F5F3),
        surfaceContainerLow = Color(0xFFF7FBF9), surfaceContainerHigh = Color(0xFFEAF0EE),
        surfaceContainerHighest = Color(0xFFE6EEEB),
        primaryFixed = Color(0xFFD6F7EF), primaryFixedDim = Color(0xFF7BD9C6),
        onPrimaryFixed = Color(0xFF03483E), onPrimaryFixedVariant = Color(0xFF006D5F),
        secondaryFixed = Color(0xFFE6EEEB), secondaryFixedDim = Color(0xFFD9E3E0),
        onSecondaryFixed = Color(0xFF14201B), onSecondaryFixedVariant = Color(0xFF5B6B63),
        tertiaryFixed = h.container, tertiaryFixedDim = h.top,
        onTertiaryFixed = h.onContainer, onTertiaryFixedVariant = h.deep,
    )
}

/**
 * Themes Material 3 for [app] and provides it through [LocalKhaiDApp].
 */
@Composable
fun KhaiDTheme(app: KhaiDApp, content: @Composable () -> Unit) {
    // The app is provided outside MaterialTheme so that content, and any KhaiDTheme.app read
    // within it, resolve to this app instead of the throwing default.
    CompositionLocalProvider(LocalKhaiDApp provides app) {
        // The scheme is rebuilt whenever this composable recomposes; it is not remembered.
        MaterialTheme(
            colorScheme = khaiDColorScheme(app),
            typography = rxTypography,
            content = content,
        )
    }
}
