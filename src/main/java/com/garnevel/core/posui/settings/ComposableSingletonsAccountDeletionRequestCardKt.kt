package com.garnevel.core.posui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

/**
 * Each field holds one shared lambda instance, so a slot that receives it gets the same object on
 * every recomposition. Each name keeps the numeric group key it was generated under, unique in this
 * object.
 */
public object `ComposableSingletons$AccountDeletionRequestCardKt` {
  /**
   * The RowScope receiver matches row-style content slots. Tracked is false because the body
   * captures nothing and reads only a string resource.
   */
  internal val `lambda$-254124740`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_account_delete_title))
  }

  internal val `lambda$-1752989003`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_account_delete_email))
  }

  internal val `lambda$924537843`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_settings_back))
  }

  /**
   * This shows the same title text as the first field but takes no RowScope receiver, so it fits a
   * plain slot rather than a row slot.
   */
  internal val `lambda$859259534`: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.lite_account_delete_title))
  }

  internal val `lambda$566151194`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_account_delete_copy))
  }
}
