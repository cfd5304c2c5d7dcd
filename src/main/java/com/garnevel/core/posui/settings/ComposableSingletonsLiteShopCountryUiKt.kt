/*
 * Keeps each fixed label of the shop country UI as a lambda in one object, so every caller
 * receives the same instance on every recomposition. The RowScope fields need a row receiver such
 * as a button's content slot, while the plain ones fit slots with none.
 */
package com.garnevel.core.posui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

public object `ComposableSingletons$LiteShopCountryUiKt` {
  internal val movePinText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_country_move_pin))
  }

  internal val pinTitle: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.lite_country_pin_title))
  }

  internal val pinLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.lite_country_pin_label))
  }

  internal val confirmText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_country_confirm))
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_country_cancel))
  }
}
