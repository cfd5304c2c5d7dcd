/*
 * Holds fixed composable lambdas for the item modify screen's back icon, delete, minus, plus, zero
 * and save labels, so each is made once and reused. The labels resolve text through stringResource
 * when they are composed, and most take a RowScope receiver so they can fill row-scoped content
 * slots.
 */
package com.garnevel.coffee.lite.ui.itemmodify

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.coffee.lite.R

// Stateless composable lambdas shared by the item modify screen.
internal object ComposableSingletonsItemModifyScreen {
  val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.items_back))
  }

  /**
   * Colours the label with the theme's error colour so delete stands apart from other actions.
   */
  val deleteText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.items_delete), color = MaterialTheme.colorScheme.error)
  }

  /**
   * Uses a minus sign, not a hyphen, in the same headlineSmall style as plus so both controls
   * match.
   */
  val minusText: @Composable RowScope.() -> Unit = {
    Text(text = "−", style = MaterialTheme.typography.headlineSmall)
  }

  val plusText: @Composable RowScope.() -> Unit = {
    Text(text = "+", style = MaterialTheme.typography.headlineSmall)
  }

  /**
   * Has no RowScope receiver, unlike the other labels, so it fits plain content slots.
   */
  val zeroText: @Composable () -> Unit = {
    Text(text = "0")
  }

  val saveChangesText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.items_save_changes), style = MaterialTheme.typography.titleMedium)
  }
}
