package com.garnevel.core.posui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

/**
 * Shared slot content for the country and pin UI, one instance per field so its identity stays
 * stable across recompositions.
 */
public object `ComposableSingletons$LiteShopCountryUiKt` {
  internal val `lambda$1881715773`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1881715773, false) { it: RowScope, composer: Composer?, changed:
          Int ->
    Text(text = stringResource(id = R.string.lite_country_move_pin))
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The pin title and label take no RowScope, so they fit plain slots. The move, confirm and
   * cancel texts take RowScope for row-style content.
   */
  internal val `lambda$-338535601`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-338535601, false) { composer: Composer?, changed: Int ->
    Text(text = stringResource(id = R.string.lite_country_pin_title))
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1343838430`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1343838430, false) { composer: Composer?, changed: Int ->
    Text(text = stringResource(id = R.string.lite_country_pin_label))
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1437898998`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1437898998, false) { it: RowScope, composer: Composer?, changed:
          Int ->
    Text(text = stringResource(id = R.string.lite_country_confirm))
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$114720052`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(114720052, false) { it: RowScope, composer: Composer?, changed:
          Int ->
    Text(text = stringResource(id = R.string.lite_country_cancel))
  } as Function3<RowScope, Composer, Int, Unit>
}
