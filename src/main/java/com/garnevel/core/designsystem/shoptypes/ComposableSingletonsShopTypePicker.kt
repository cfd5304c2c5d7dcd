/*
 * Holds two stored composable lambdas, each drawing ShopTypeCheck inside an
 * AnimatedVisibilityScope, so callers reuse the same lambda instances rather than building new
 * ones.
 */
package com.garnevel.core.designsystem.shoptypes

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

object ComposableSingletonsShopTypePicker {
  /**
   * This lambda and firstShopTypeCheck have identical bodies and differ only by name.
   */
  internal val secondShopTypeCheck: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    ShopTypeCheck()
  }

  internal val firstShopTypeCheck: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    ShopTypeCheck()
  }
}
