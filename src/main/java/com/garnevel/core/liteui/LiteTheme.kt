package com.garnevel.core.liteui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalMoneyColor
import com.garnevel.core.designsystem.components.LocalMoneyFontFamily
import com.garnevel.core.designsystem.components.LocalMoneyKeypadRenderer
import com.garnevel.core.designsystem.theme.rxTypography
import com.garnevel.core.posui.shareshop.ShareShopStyle
import com.garnevel.core.posui.shareshop.LocalShareShopStyle

/** True inside [LiteTheme], false elsewhere. */
val LocalLiteThemeActive: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The Lite visual system: a Material3 theme built from [palette], plus the Lite values for the
 * shared money keypad, money text and share/shop components.
 */
@Composable
fun LiteTheme(palette: LitePalette = LitePalette.fnb, content: @Composable () -> Unit) {
  // Containers use light for low emphasis and light2 for high emphasis, while plain surfaces stay
  // white. Roles not listed keep the lightColorScheme defaults.
  val scheme =
    lightColorScheme(
      primary = palette.primary,
      onPrimary = Color.White,
      primaryContainer = palette.light2,
      onPrimaryContainer = palette.primaryDark,
      inversePrimary = palette.light2,
      secondary = palette.primary,
      onSecondary = Color.White,
      secondaryContainer = palette.light,
      onSecondaryContainer = palette.primaryDark,
      tertiary = palette.primaryDark,
      onTertiary = Color.White,
      tertiaryContainer = palette.light2,
      onTertiaryContainer = palette.primaryDark,
      background = palette.ground,
      onBackground = palette.ink,
      surface = Color.White,
      onSurface = palette.ink,
      surfaceVariant = palette.light,
      onSurfaceVariant = palette.muted,
      surfaceTint = palette.primary,
      inverseSurface = palette.ink,
      inverseOnSurface = Color.White,
      error = palette.error,
      onError = Color.White,
      errorContainer = palette.errorBg,
      onErrorContainer = palette.error,
      outline = palette.edge,
      outlineVariant = palette.edge,
      surfaceContainer = Color.White,
      surfaceContainerHigh = palette.light,
      surfaceContainerHighest = palette.light2,
      surfaceContainerLow = palette.light,
      surfaceContainerLowest = Color.White,
    )

  // A nested LiteTheme provides these values again, so its subtree sees the inner palette and
  // overrides.
  CompositionLocalProvider(
    // Lite overrides for the shared money keypad, money text and share/shop components.
    LocalMoneyKeypadRenderer provides { onKey, onDelete, modifier, onClear, showPlus, allowDecimal, minimumKeyHeight ->
      LitePinPad(onKey, onDelete, modifier, onClear, showPlus, allowDecimal, minimumKeyHeight)
    },
    LocalLitePalette provides palette,
    LocalLiteThemeActive provides true,
    LocalMoneyColor provides palette.primaryDark,
    LocalMoneyFontFamily provides FontFamily.Monospace,
    LocalShareShopStyle provides
      ShareShopStyle(
        palette.primary,
        palette.primaryDark,
        palette.edge,
        Color.White,
        true,
      ),
  ) {
    // The locals above sit outside this MaterialTheme, so the keypad and share/shop overrides
    // reach all of content. Typography starts from rxTypography and replaces only the listed
    // styles. displayMedium and displaySmall keep their sizes but switch to Monospace, the same
    // family as LocalMoneyFontFamily, so their digits have equal widths. headlineLarge and
    // headlineMedium both map to LiteType.h1, so they render the same.
    MaterialTheme(
      colorScheme = scheme,
      shapes =
        Shapes(
          extraSmall = RoundedCornerShape(12.dp),
          small = RoundedCornerShape(18.dp),
          medium = RoundedCornerShape(18.dp),
          large = RoundedCornerShape(18.dp),
          extraLarge = RoundedCornerShape(24.dp),
        ),
      typography =
        rxTypography.copy(
          displayMedium = rxTypography.displayMedium.copy(fontFamily = FontFamily.Monospace),
          displaySmall = rxTypography.displaySmall.copy(fontFamily = FontFamily.Monospace),
          headlineLarge = LiteType.h1,
          headlineMedium = LiteType.h1,
          titleMedium = LiteType.rowTitle,
          labelLarge = rxTypography.labelLarge.copy(fontWeight = FontWeight.Bold),
        ),
      content = content,
    )
  }
}

/**
 * Fixed Lite colours for code that names them outside a palette read, such as dialogs shown over
 * any palette.
 */
object LiteTheme {
  object Color {
    val TextSecondary = LiteType.muted
    val Danger = androidx.compose.ui.graphics.Color(0xFFB3261E)
  }
}
