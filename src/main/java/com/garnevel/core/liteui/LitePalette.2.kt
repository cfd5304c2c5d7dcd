package com.garnevel.core.liteui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Falls back to the fnb palette when no provider is present.
 */
internal val LocalLitePalette: ProvidableCompositionLocal<LitePalette> = staticCompositionLocalOf { LitePalette.fnb }
