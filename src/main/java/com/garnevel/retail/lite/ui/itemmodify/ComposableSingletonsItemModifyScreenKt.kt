/*
 * Holds the fixed content of the item modify screen as composable lambdas. Each one is created
 * once, when the object first loads, and is then shared by every caller. Passing one as a slot
 * argument therefore always hands over the same instance.
 */
package com.garnevel.retail.lite.ui.itemmodify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.retail.lite.R

internal object ComposableSingletonsItemModifyScreenKt {
  /**
   * The content description comes from a string resource, so screen readers announce the back icon
   * in the current locale.
   */
  public val backIcon: @Composable () -> Unit = @Composable() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(id = R.string.items_back))
  }

  /**
   * The RowScope receiver means this lambda only fits row-scoped slots such as button content.
   */
  public val deleteText: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(text =
        stringResource(id = R.string.items_delete), color = MaterialTheme.colorScheme.error)
  }

  public val decrementLabel: @Composable RowScope.() -> Unit = @Composable() {
    // Uses the minus sign U+2212 rather than an ASCII hyphen.
    androidx.compose.material3.Text(text = "\u2212", style =
        MaterialTheme.typography.headlineSmall)
  }

  public val incrementLabel: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(text = "+", style =
        MaterialTheme.typography.headlineSmall)
  }

  public val discountPlaceholder: @Composable () -> Unit = @Composable() {
    // A literal, not a resource, so it reads the same in every locale.
    androidx.compose.material3.Text(text = "0")
  }

  public val saveChangesText: @Composable RowScope.() -> Unit = @Composable() {
    androidx.compose.material3.Text(text =
        stringResource(id = R.string.items_save_changes), style =
        MaterialTheme.typography.titleMedium)
  }
}
