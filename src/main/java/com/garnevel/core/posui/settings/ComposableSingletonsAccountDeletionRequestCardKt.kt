package com.garnevel.core.posui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

/**
 * Each field holds one shared lambda instance, so a slot that receives it gets the same object on
 * every recomposition. Each name says what its field draws, unique in this object.
 */
public object `ComposableSingletons$AccountDeletionRequestCardKt` {
  /**
   * The RowScope receiver matches row-style content slots. Tracked is false because the body
   * captures nothing and reads only a string resource.
   */
  internal val deleteAccountButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_account_delete_title))
  }

  internal val emailText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_account_delete_email))
  }

  internal val backText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_settings_back))
  }

  /**
   * This shows the same title text as the first field but takes no RowScope receiver, so it fits a
   * plain slot rather than a row slot.
   */
  internal val deleteAccountTitle: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.lite_account_delete_title))
  }

  internal val copyEmailText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.lite_account_delete_copy))
  }
}
