package com.garnevel.core.designsystem.theme

import androidx.compose.runtime.Composable

/**
 * Both getters read LocalKhaiDApp, so they work only during composition.
 */
object KhaiDTheme {
  val app: KhaiDApp @Composable get() = LocalKhaiDApp.current
  val hue: KhaiDAppHue @Composable get() = LocalKhaiDApp.current.hue
}
