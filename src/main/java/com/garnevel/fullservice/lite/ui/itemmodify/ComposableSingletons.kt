/*
 * Holds shared composable lambdas that draw fixed labels and a back-arrow icon for the item-modify
 * screen. Each is built once when the object first loads and is then reused. The RowScope ones can
 * be passed straight in as row-scoped content, such as a Material3 Button body; the others fit
 * slots that give no scope.
 */
package com.garnevel.fullservice.lite.ui.itemmodify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.fullservice.lite.R

internal object `ComposableSingletons$ItemModifyScreenKt` {
  /**
   * The theme's error colour marks the destructive action.
   */
  internal val deleteText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.items_delete), color = MaterialTheme.colorScheme.error)
  }

  /**
   * U+2212 is a true minus sign, styled to match plusText.
   */
  internal val minusText: @Composable RowScope.() -> Unit = {
    Text("\u2212", style = MaterialTheme.typography.headlineSmall)
  }

  internal val plusText: @Composable RowScope.() -> Unit = {
    Text("+", style = MaterialTheme.typography.headlineSmall)
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.items_back))
  }

  internal val zeroText: @Composable () -> Unit = {
    Text("0")
  }

  internal val saveChangesText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.items_save_changes), style = MaterialTheme.typography.titleMedium)
  }
}
